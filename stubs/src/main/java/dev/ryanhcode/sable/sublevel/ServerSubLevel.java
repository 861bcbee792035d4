/*
 * Stand-in for Sable's ServerSubLevel: an assembled craft. Its bounds, pose, velocities (world
 * frame) and removal are set by whoever plays the host; no physics is simulated.
 */
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    private final UUID id = UUID.randomUUID();
    public volatile BoundingBox3dc bounds;
    public volatile boolean removed;
    public final Vector3d position = new Vector3d(), linearVelocity = new Vector3d(), angularVelocity = new Vector3d();
    public final Quaterniond orientation = new Quaterniond();

    public UUID getUniqueId() { return id; }
    public boolean isRemoved() { return removed; }
    public BoundingBox3dc boundingBox() { return bounds; }
}
