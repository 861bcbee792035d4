/* Stand-in for Sable's RigidBodyHandle: a craft's linear and angular velocity, in the world frame. */
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel subLevel;

    private RigidBodyHandle(ServerSubLevel subLevel) { this.subLevel = subLevel; }
    public static RigidBodyHandle of(ServerSubLevel subLevel) { return new RigidBodyHandle(subLevel); }
    public Vector3dc getLinearVelocity() { return subLevel.linearVelocity; }
    public Vector3dc getAngularVelocity() { return subLevel.angularVelocity; }
}
