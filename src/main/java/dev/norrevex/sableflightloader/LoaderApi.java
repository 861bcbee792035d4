/*
 * Exposes a ComputerCraft Lua API under the global "flightload" that lets a computer hold a
 * loading lease on a Sable craft and read the craft's physical state. Lease calls pass this object
 * to LoaderService, which reads and updates the lease, server and generation fields kept here. The
 * lifecycle hooks bump generation on each startup and hand the current lease back to the service
 * on shutdown. sample turns the craft's native pose and velocities into Lua tables, and event
 * queues lease events to the computer while it is open.
 */
package dev.norrevex.sableflightloader;

import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class LoaderApi implements ILuaAPI {
    private final LoaderService service;
    /**
     * Volatile because these fields are touched both by lifecycle hooks and by mainThread Lua
     * functions, which run on the server thread.
     */
    final IComputerSystem system; volatile MinecraftServer server; volatile LoaderService.Lease lease;
    /**
     * closed gates event, and lastEndReason starts as "none" until a lease ends.
     */
    volatile long generation; volatile boolean closed; volatile String lastEndReason = "none";

    LoaderApi(LoaderService service, IComputerSystem system) {
        this.service = service;
        this.system = system;
    }
    @Override public String[] getNames() { return new String[] {"flightload"}; }
    @Override public String getModuleName() { return SableFlightSupport.MOD_ID; }
    /**
     * Each boot gets a distinct generation value and reopens event delivery.
     */
    @Override public void startup() { generation++; closed = false; }
    /**
     * closed is set before calling the service, so any event raised while the service tears the
     * lease down is dropped.
     */
    @Override public void shutdown() { closed = true; service.shutdown(this, lease); }

    @LuaFunction public final String getVersion() { return SableFlightSupport.VERSION; }
    /**
     * The enabled flags are read from config at call time; the other entries are fixed.
     */
    @LuaFunction(mainThread = true) public final Map<String, Object> getCapabilities() {
        return Map.of("version", SableFlightSupport.VERSION, "apiVersion", SableFlightSupport.API_VERSION,
                "modId", SableFlightSupport.MOD_ID, "module", SableFlightSupport.MOD_ID, "legacyGlobal", "flightload",
                "loadingLeases", true, "nativeSnapshots", true, "footprintTerrain", true,
                "enabled", LoaderConfig.ENABLED.get(), "terrainEnabled", LoaderConfig.TERRAIN_ENABLED.get());
    }
    @LuaFunction(mainThread = true) public final Map<String, Object> acquire() throws LuaException { return service.acquire(this); }
    @LuaFunction(mainThread = true) public final Map<String, Object> heartbeat() throws LuaException { return service.heartbeat(this); }
    @LuaFunction(mainThread = true) public final Map<String, Object> status() throws LuaException { return service.status(this); }
    @LuaFunction(mainThread = true) public final boolean release() { return service.release(this); }

    /**
     * Rejects NaN or infinite components with SAMPLE_UNAVAILABLE rather than handing them to Lua.
     */
    private static Map<String, Double> vector(Vector3dc value) throws LuaException {
        if (!Double.isFinite(value.x()) || !Double.isFinite(value.y()) || !Double.isFinite(value.z()))
            throw LoaderService.error("SAMPLE_UNAVAILABLE", "Native state contains a non-finite vector");
        return Map.of("x", value.x(), "y", value.y(), "z", value.z());
    }
    @LuaFunction(mainThread = true) public final Map<String, Object> sample() throws LuaException {
        ServerSubLevel ship = service.requireShip(this);
        try {
            Pose3d pose = SubLevelContainer.getContainer(system.getLevel()).physicsSystem()
                    .getPipeline().readPose(ship, new Pose3d());
            RigidBodyHandle physics = RigidBodyHandle.of(ship);
            Vector3d linear = new Vector3d(physics.getLinearVelocity());
            Vector3d angular = new Vector3d(physics.getAngularVelocity());
            Quaterniond orientation = new Quaterniond(pose.orientation());
            double norm = orientation.lengthSquared();
            // A squared length under 1e-8, that is a length under 1e-4, is too small to normalise
            // meaningfully, so it is refused.
            if (!Double.isFinite(norm) || norm < 1.0e-8)
                throw LoaderService.error("SAMPLE_UNAVAILABLE", "Native orientation is invalid");
            orientation.normalize();
            // The native angular velocity is world-frame; rotate it into the craft's local frame.
            Vector3d localAngular = new Vector3d(angular);
            // The conjugate of a unit quaternion is its inverse, which is why normalize must run
            // first; a copy is conjugated so orientation itself stays unchanged for the result.
            new Quaterniond(orientation).conjugate().transform(localAngular);
            // LinkedHashMap keeps the keys in insertion order.
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("position", vector(pose.position()));
            result.put("orientation", Map.of("x", orientation.x(), "y", orientation.y(), "z", orientation.z(), "w", orientation.w()));
            result.put("linearVelocity", vector(linear)); result.put("angularVelocity", vector(localAngular));
            // Both frames are returned: angularVelocity is craft-local and worldAngularVelocity is
            // the raw native value.
            result.put("worldAngularVelocity", vector(angular));
            // gameTick comes from the level's game time, while ms is wall-clock time.
            result.put("gameTick", system.getLevel().getGameTime()); result.put("ms", System.currentTimeMillis());
            result.put("craftId", ship.getUniqueId().toString()); result.put("dimension", system.getLevel().dimension().location().toString());
            return result;
        } catch (RuntimeException ignored) { throw LoaderService.error("SAMPLE_UNAVAILABLE", "Sable could not read the craft's native state"); }
    }

    void event(String type, LoaderService.Lease lease, String reason) {
        if (closed) return;
        // Queue failures are swallowed so that a lease change is never interrupted by event
        // delivery.
        try { system.queueEvent("sableloader_lease", type, lease.id.craft().toString(), reason); } catch (RuntimeException ignored) {}
    }
}
