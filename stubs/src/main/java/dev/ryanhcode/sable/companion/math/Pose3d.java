/* Stand-in for Sable's Pose3d: a position and an orientation. */
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();

    public Vector3d position() { return position; }
    public Quaterniond orientation() { return orientation; }
}
