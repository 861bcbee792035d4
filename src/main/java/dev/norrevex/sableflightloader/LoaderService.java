/*
 * Keeps at most one loading lease per craft, keyed by dimension plus sub-level UUID. Each lease
 * pins its craft with a Sable force-load ticket and pins terrain near the craft with chunk region
 * tickets. Computers reach acquire, heartbeat, status and release through their LoaderApi, which
 * check the server session and the craft, then create or renew a lease whose LeaseClock holds the
 * heartbeat and hard deadlines. Each server tick walks all leases, releases those whose owner,
 * craft, ticket or config no longer hold, advances expiry, and re-plans terrain from the craft's
 * velocity. started must bind the server before any call succeeds, and stopping tears down every
 * lease and every COMPUTER ticket.
 */
package dev.norrevex.sableflightloader;

import com.mojang.serialization.Codec;

import dan200.computercraft.api.lua.LuaException;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Server-thread lease authority for all computers. */
final class LoaderService {
    private static final Logger LOG = LoggerFactory.getLogger("CC: Sable Flight Support");
    /**
     * The string key is each lease's own ticketKey, so ownsTicket and clearOrphans can tell this
     * lease's ticket from any other COMPUTER ticket on the same craft.
     */
    static final SubLevelLoadingTicketType<String> COMPUTER = SubLevelLoadingTicketType.create(
        ResourceLocation.fromNamespaceAndPath(SableFlightSupport.MOD_ID, "computer"), Codec.STRING);
    /**
     * Region tickets keyed by the craft's UUID with a 60-tick lifetime, so a ticket lapses unless
     * it is re-added; applyTerrain re-adds held tickets every TERRAIN_REFRESH_TICKS to keep them
     * alive.
     */
    private static final TicketType<UUID> TERRAIN = TicketType.create(
        "sableflightloader:terrain", UUID::compareTo, 60);
    /**
     * One second of ticks, a third of the 60-tick terrain ticket lifetime.
     */
    private static final long TERRAIN_REFRESH_TICKS = 20L;

    /**
     * Identity of a lease; because leases is keyed by it, a craft in a dimension can carry only
     * one lease at a time.
     */
    record CraftKey(ResourceLocation dimension, UUID craft) {
    }

    /**
     * generation is copied from the owner at creation, and tick treats a later mismatch with
     * owner.generation as computer_shutdown.
     */
    static final class Lease {
        final CraftKey id;
        final ServerLevel level; final ServerSubLevel ship; final LoaderApi owner;
        final long generation; final int computer; final String ticketKey;
        final LeaseClock clock;
        /**
         * Packed ChunkPos longs that currently hold a TERRAIN ticket for this lease; remove drops
         * exactly these.
         */
        final Set<Long> terrain = new HashSet<>();
        /**
         * Last plan applied; describe reads it for terrainClamped and terrainReady, and it is null
         * while terrain loading is off.
         */
        TerrainWindow.Plan window;
        /**
         * Set by tick when an exception escapes and cleared by the next applyTerrain that
         * finishes; while set, terrainReady reports false.
         */
        boolean terrainFault;
        /**
         * Long.MIN_VALUE marks "never refreshed", so the first refresh is forced and the explicit
         * check keeps now minus this value from overflowing.
         */
        long lastTerrainRefresh = Long.MIN_VALUE;

        Lease(ServerLevel level, ServerSubLevel ship, LoaderApi owner, String ticketKey, long now) {
            this.id = LoaderService.key(level, ship);
            this.level = level; this.ship = ship; this.owner = owner;
            this.generation = owner.generation; this.computer = owner.system.getID();
            this.ticketKey = ticketKey;
            // Config values are seconds and are multiplied by 20 for ticks, so a 30-second
            // heartbeat becomes 600 ticks.
            this.clock = new LeaseClock(now, LoaderConfig.HEARTBEAT.get() * 20L,
                LoaderConfig.MAX_FLIGHT.get() * 20L);
        }
    }

    /**
     * A Lease counts as live only while leases.get(id) returns that same object, which is why
     * checks throughout compare by identity rather than by key.
     */
    private final Map<CraftKey, Lease> leases = new HashMap<>();
    /**
     * Random per service instance and prefixed onto every ticket key, so keys from another
     * instance never match a live lease and clearOrphans removes them.
     */
    private final String bootId = UUID.randomUUID().toString();
    /**
     * Null before started and after stopping; available reports that state as
     * COMPUTER_UNAVAILABLE.
     */
    private volatile MinecraftServer server;

    static CraftKey key(ServerLevel level, ServerSubLevel ship) {
        return new CraftKey(level.dimension().location(), ship.getUniqueId());
    }

    /**
     * Prefixes a bracketed code, so error("NO_LEASE", "x") gives "[NO_LEASE] x" and Lua scripts
     * can match on the code.
     */
    static LuaException error(String code, String message) {
        return new LuaException("[" + code + "] " + message);
    }

    /**
     * Binds the api to the first session it is used in; after that, a call is rejected when the
     * bound session or the computer level's server is not the live server.
     */
    private void available(LoaderApi api) throws LuaException {
        MinecraftServer s = this.server;
        if (s == null || api.closed) throw error("COMPUTER_UNAVAILABLE",
            "The computer is stopped or its server session has ended");
        if (api.server == null) api.server = s;
        if (api.server != s || api.system.getLevel().getServer() != s)
            throw error("COMPUTER_UNAVAILABLE", "The computer belongs to a different server session");
    }

    /**
     * Null when the computer's position is on no sub-level, on one that is not a server sub-level,
     * or on one already removed.
     */
    ServerSubLevel findShip(LoaderApi api) {
        return Sable.HELPER.getContaining(api.system.getLevel(), api.system.getPosition()) instanceof ServerSubLevel ship
            && !ship.isRemoved() ? ship : null;
    }

    ServerSubLevel requireShip(LoaderApi api) throws LuaException {
        available(api);
        ServerSubLevel ship = findShip(api);
        if (ship == null) throw error("NOT_ON_CRAFT", "This computer must be on an assembled Sable craft");
        return ship;
    }

    /**
     * True only while the craft still carries a COMPUTER ticket with this lease's exact key; the
     * Set.of() default covers a craft that has no tickets.
     */
    private boolean ownsTicket(Lease lease) {
        return SubLevelContainer.getContainer(lease.level).collectForceLoadTickets()
            .getOrDefault(lease.ship, Set.of()).stream().anyMatch(ticket ->
                ticket.type().equals(COMPUTER) && ticket.key().equals(lease.ticketKey));
    }

    /**
     * Scales horizontal velocity by LOOKAHEAD and shrinks it to MAX_LOOKAHEAD while keeping its
     * direction; vertical velocity is ignored. For example, velocity (3, 0, 4) with lookahead 10
     * gives (30, 40), a length of 50, and a cap of 25 scales both by 0.5 to (15, 20). Non-finite
     * velocity throws IllegalArgumentException, which acquire reports as TERRAIN_LIMIT.
     */
    private TerrainWindow.Plan plan(ServerSubLevel ship) {
        BoundingBox3dc b = ship.boundingBox();
        Vector3dc v = RigidBodyHandle.of(ship).getLinearVelocity();
        double ax = v.x() * LoaderConfig.LOOKAHEAD.get();
        double az = v.z() * LoaderConfig.LOOKAHEAD.get();
        double magnitude = Math.hypot(ax, az);
        double cap = LoaderConfig.MAX_LOOKAHEAD.get();
        if (!Double.isFinite(magnitude)) throw new IllegalArgumentException("Non-finite craft velocity");
        // The magnitude > 0 test keeps the division off zero when the cap is zero or negative and
        // the craft is still.
        if (magnitude > cap && magnitude > 0) { ax *= cap / magnitude; az *= cap / magnitude; }
        return TerrainWindow.plan(new TerrainWindow.Bounds(b.minX(), b.minZ(), b.maxX(), b.maxZ()),
            ax, az, LoaderConfig.MARGIN.get(), LoaderConfig.MAX_CENTERS.get());
    }

    /**
     * Reconciles held tickets with the plan. It adds tickets for new centers at once, re-adds held ones
     * once per refresh interval, and removes centers that left the plan. A null plan gives an
     * empty desired set, which removes every held ticket. It then loads synchronously any chunk of
     * plan.current() that is not yet loaded.
     */
    private void applyTerrain(Lease lease, TerrainWindow.Plan planned, long now) {
        boolean refreshAges = lease.lastTerrainRefresh == Long.MIN_VALUE
            || now - lease.lastTerrainRefresh >= TERRAIN_REFRESH_TICKS;
        Set<Long> desired = planned == null ? Set.of() : planned.centers();
        // add returns true only for a new center, so new centers get a ticket immediately even
        // between refreshes.
        for (long packed : desired)
            if (lease.terrain.add(packed) || refreshAges)
                lease.level.getChunkSource().addRegionTicket(TERRAIN, new ChunkPos(packed), 2, lease.id.craft);
        // Iterates a copy because held entries are removed inside the loop.
        for (long packed : new ArrayList<>(lease.terrain))
            if (!desired.contains(packed)) {
                lease.level.getChunkSource().removeRegionTicket(TERRAIN, new ChunkPos(packed), 2, lease.id.craft);
                lease.terrain.remove(packed);
            }
        if (refreshAges) lease.lastTerrainRefresh = now;
        lease.window = planned;
        // getChunk loads a missing chunk on the spot, so chunks in current() are present this tick
        // instead of waiting for the ticket's load.
        if (planned != null) for (long packed : planned.current()) {
            ChunkPos pos = new ChunkPos(packed);
            if (lease.level.getChunkSource().getChunkNow(pos.x, pos.z) == null)
                lease.level.getChunk(pos.x, pos.z);
        }
        // Reached only when every ticket and chunk call above returned without throwing.
        lease.terrainFault = false;
    }

    /**
     * The terrain plan is computed before any state changes, so a bad velocity fails with nothing
     * installed. The Sable ticket is added before the map entry, and ownership is verified only
     * after terrain is applied; if any of that throws after installation, remove undoes the
     * ticket, the terrain tickets and the entry.
     */
    Map<String, Object> acquire(LoaderApi api) throws LuaException {
        ServerSubLevel ship = requireShip(api);
        if (!LoaderConfig.ENABLED.get()) throw error("DISABLED", "Loading leases are disabled by the server");
        ServerLevel level = api.system.getLevel();
        long now = level.getGameTime();
        Lease existing = api.lease;
        // For a live lease from this api, the same generation on the same craft is renewed;
        // anything else starts a grace release, and the caller must retry once that lease is
        // removed.
        if (existing != null && leases.get(existing.id) == existing) {
            if (existing.generation == api.generation && existing.id.equals(key(level, ship)))
                return renew(api, existing, now);
            release(existing, "owner_changed");
            throw error("LEASE_RELEASING", "The previous lease is releasing; wait for its grace period");
        }
        // Occupied by a live lease from another computer or from an earlier generation of this
        // one.
        if (leases.get(key(level, ship)) != null)
            throw error("LEASE_CONFLICT", "Another computer instance owns this craft's loading lease");
        // Releasing leases stay in the map until removed, so they still count toward the limit.
        if (leases.size() >= LoaderConfig.MAX_CRAFT.get())
            throw error("LIMIT_REACHED", "The server's simultaneous craft-loading limit has been reached");
        TerrainWindow.Plan terrain;
        try {
            terrain = LoaderConfig.TERRAIN_ENABLED.get() ? plan(ship) : null;
        } catch (IllegalArgumentException ex) {
            throw error("TERRAIN_LIMIT", ex.getMessage());
        } catch (RuntimeException ex) {
            throw error("CRAFT_UNAVAILABLE", "Sable could not read the craft's current state");
        }
        // For computer 7 the key is bootId, then ":7:", then a random UUID; the random tail
        // separates successive leases from the same computer.
        var lease = new Lease(level, ship, api, bootId + ":" + api.system.getID() + ":" + UUID.randomUUID(), now);
        boolean installed = false;
        try {
            installed = SubLevelContainer.getContainer(level).addForceLoadTicket(ship, COMPUTER, lease.ticketKey);
            if (!installed) throw new IllegalStateException("Sable refused the loading ticket");
            leases.put(lease.id, lease); api.lease = lease;
            level.resetEmptyTime(); applyTerrain(lease, terrain, now);
            if (!ownsTicket(lease)) throw new IllegalStateException("Native loading ticket verification failed");
        } catch (RuntimeException ex) {
            // Only an installed ticket needs undoing; when installation fails, the throw happens
            // before anything was put in the map.
            if (installed) remove(lease, "acquire_failed");
            LOG.warn("Could not acquire loading for computer {} on {}", lease.computer, lease.id, ex);
            throw error("ACQUIRE_FAILED", "Sable could not create and verify this loading lease");
        }
        lifecycle("Acquired", lease, "active");
        api.event("acquired", lease, "active");
        return describe(lease);
    }

    /**
     * Checks run in order. A releasing lease cannot renew, and disabled config starts a release. A
     * failed clock renewal advances expiry, which may release or remove the lease, before
     * reporting. A lost ticket starts a release.
     */
    private Map<String, Object> renew(LoaderApi api, Lease lease, long now) throws LuaException {
        if (lease.clock.releasing) throw error("LEASE_RELEASING", "This lease is releasing: " + lease.clock.reason);
        if (!LoaderConfig.ENABLED.get()) {
            release(lease, "disabled");
            throw error("DISABLED", "Loading leases are disabled by the server");
        }
        if (!lease.clock.renew(now, LoaderConfig.HEARTBEAT.get() * 20L)) {
            advanceExpiry(lease, now);
            throw error("LEASE_EXPIRED", "The heartbeat or maximum lease deadline has expired");
        }
        if (!ownsTicket(lease)) {
            release(lease, "ticket_removed");
            throw error("TICKET_LOST", "The native Sable loading ticket was removed");
        }
        return describe(lease);
    }

    /**
     * Requires a live lease of the api's current generation; a computer that is now on another
     * craft starts the lease's release instead of renewing it.
     */
    Map<String, Object> heartbeat(LoaderApi api) throws LuaException {
        ServerSubLevel ship = requireShip(api);
        Lease lease = api.lease;
        if (lease == null || leases.get(lease.id) != lease || lease.generation != api.generation)
            throw error("NO_LEASE", "This computer has no loading lease");
        if (!lease.id.equals(key(api.system.getLevel(), ship))) {
            release(lease, "owner_changed");
            throw error("OWNER_CHANGED", "The computer no longer belongs to the leased craft");
        }
        return renew(api, lease, lease.level.getGameTime());
    }

    /**
     * Only the owning api may release; anything else returns false without raising a Lua error.
     */
    boolean release(LoaderApi api) {
        Lease lease = api.lease;
        if (lease == null || leases.get(lease.id) != lease || lease.owner != api) return false;
        release(lease, "requested"); return true;
    }

    /**
     * Ignores leases that are no longer live, and the lifecycle log and event fire only when the
     * clock reports that this call started releasing. The lease stays in the map until
     * advanceExpiry sees REMOVE.
     */
    private void release(Lease lease, String reason) {
        if (leases.get(lease.id) != lease) return;
        if (lease.clock.release(lease.level.getGameTime(), LoaderConfig.GRACE.get(), reason)) {
            lifecycle("Releasing", lease, reason); lease.owner.event("releasing", lease, reason);
        }
    }

    void shutdown(LoaderApi api, Lease lease) {
        MinecraftServer currentServer = this.server;
        // Nothing is scheduled when the session has ended, the api was bound to another session,
        // or there is no lease.
        if (currentServer == null || currentServer != api.server || lease == null) return;
        // Leave Sable state mutation to the server thread; if ownership changed
        // before that turn, the executed closure intentionally does nothing.
        currentServer.execute(() -> { if (this.server == currentServer && leases.get(lease.id) == lease && lease.owner == api)
            release(lease, "computer_shutdown"); });
    }

    /**
     * Drops terrain tickets, the Sable ticket and the map entry; remove(key, value) deletes only
     * this same lease. The owner's pointer is cleared only if it still points here, so a newer
     * lease is not lost.
     */
    private void remove(Lease lease, String last) {
        for (long packed : new ArrayList<>(lease.terrain)) {
            lease.level.getChunkSource().removeRegionTicket(TERRAIN, new ChunkPos(packed), 2, lease.id.craft);
            lease.terrain.remove(packed);
        }
        SubLevelContainer.getContainer(lease.level).removeForceLoadTicket(lease.ship, COMPUTER, lease.ticketKey);
        leases.remove(lease.id, lease);
        if (lease.owner.lease == lease) { lease.owner.lease = null; lease.owner.lastEndReason = last; }
        lifecycle("Removed", lease, last); lease.owner.event("released", lease, last);
    }

    /**
     * Timeouts start a release with a matching reason; REMOVE tears down using the reason the
     * clock recorded at release; other states do nothing.
     */
    private void advanceExpiry(Lease lease, long now) {
        switch (lease.clock.due(now)) {
            case HEARTBEAT_TIMEOUT -> release(lease, "heartbeat_timeout");
            case HARD_TIMEOUT -> release(lease, "hard_timeout");
            case REMOVE -> remove(lease, lease.clock.reason);
            default -> {}
        }
    }

    /**
     * For a live lease of the current generation, returns describe plus whether the computer is
     * still on that craft, and starts the release first when it is not. Otherwise it reports an
     * inactive status, with craft details and whether another lease occupies the craft.
     */
    Map<String, Object> status(LoaderApi api) throws LuaException {
        available(api); ServerSubLevel ship = findShip(api); Lease lease = api.lease;
        if (lease != null && leases.get(lease.id) == lease && lease.generation == api.generation) {
            if (ship != lease.ship) release(lease, "owner_changed");
            var status = describe(lease);
            status.put("onCraft", ship != null);
            status.put("ownerOnLeasedCraft", ship == lease.ship);
            return status;
        }
        var status = new LinkedHashMap<String, Object>();
        status.put("active", false); status.put("releasing", false); status.put("onCraft", ship != null);
        status.put("enabled", LoaderConfig.ENABLED.get()); status.put("computerId", api.system.getID());
        status.put("version", SableFlightSupport.VERSION); status.put("apiVersion", SableFlightSupport.API_VERSION);
        status.put("lastEndReason", api.lastEndReason); status.put("terrainEnabled", LoaderConfig.TERRAIN_ENABLED.get()); status.put("terrainReady", false);
        if (ship != null) { status.put("craftId", ship.getUniqueId().toString()); status.put("dimension", api.system.getLevel().dimension().location().toString()); status.put("occupied", leases.containsKey(key(api.system.getLevel(), ship))); }
        return status;
    }

    /**
     * active reflects the live ticket check, not map membership. Remaining times are ticks divided
     * by 20 and clamped at 0, so an expiry 100 ticks away reports 5.0. terrainReady needs no
     * fault, a non-empty current window, and every chunk in it already loaded; the loop stops at
     * the first missing chunk.
     */
    Map<String, Object> describe(Lease lease) {
        long now = lease.level.getGameTime(); var status = new LinkedHashMap<String, Object>();
        status.put("active", ownsTicket(lease)); status.put("releasing", lease.clock.releasing); status.put("onCraft", true);
        status.put("enabled", LoaderConfig.ENABLED.get()); status.put("craftId", lease.id.craft.toString());
        status.put("computerId", lease.computer); status.put("dimension", lease.id.dimension.toString());
        status.put("version", SableFlightSupport.VERSION); status.put("apiVersion", SableFlightSupport.API_VERSION);
        status.put("reason", lease.clock.reason);
        status.put("remainingSeconds", Math.max(0, lease.clock.expires - now) / 20.0);
        status.put("hardRemainingSeconds", Math.max(0, lease.clock.deadline - now) / 20.0);
        status.put("leaseStartedTick", lease.clock.started); status.put("leaseDeadlineTick", lease.clock.deadline);
        status.put("terrainTicketCenters", lease.terrain.size()); status.put("terrainEnabled", LoaderConfig.TERRAIN_ENABLED.get());
        status.put("terrainClamped", lease.window != null && lease.window.clamped());
        boolean ready = !lease.terrainFault && lease.window != null && !lease.window.current().isEmpty();
        if (ready) for (var iterator = lease.window.current().iterator(); ready && iterator.hasNext();) {
            ChunkPos pos = new ChunkPos(iterator.next());
            ready = lease.level.getChunkSource().getChunkNow(pos.x, pos.z) != null;
        }
        status.put("terrainReady", ready); return status;
    }

    /**
     * The map is cleared before the orphan sweep, so every COMPUTER ticket found at startup is
     * removed.
     */
    void started(ServerStartedEvent event) { leases.clear(); server = event.getServer(); clearOrphans(server.getAllLevels(), false); LOG.info("CC: Sable Flight Support {} ready; legacy flightload API enabled", SableFlightSupport.VERSION); }

    void tick(ServerTickEvent.Post event) {
        // Ignores ticks from any server other than the bound session.
        if (event.getServer() != server) return;
        // Iterates a copy because release and remove change the map during the loop.
        for (Lease lease : new ArrayList<>(leases.values())) {
            try {
                if (lease.ship.isRemoved()) { remove(lease, "craft_removed"); continue; }
                // A lease already releasing skips these checks and only advances toward removal;
                // for the rest, the first failing condition sets the release reason.
                if (!lease.clock.releasing) {
                    if (!LoaderConfig.ENABLED.get()) release(lease, "disabled");
                    else if (lease.owner.closed || lease.owner.generation != lease.generation) release(lease, "computer_shutdown");
                    else if (findShip(lease.owner) != lease.ship) release(lease, "owner_changed");
                    else if (!ownsTicket(lease)) release(lease, "ticket_removed");
                }
                long now = lease.level.getGameTime(); advanceExpiry(lease, now);
                // Re-checked because advanceExpiry may have removed the lease.
                if (leases.get(lease.id) == lease) {
                    // Resets the level's empty-time counter only while the ticket still holds.
                    if (ownsTicket(lease)) lease.level.resetEmptyTime();
                    applyTerrain(lease, LoaderConfig.TERRAIN_ENABLED.get() ? plan(lease.ship) : null, now);
                }
            } catch (RuntimeException ex) {
                // When a step throws, it marks the fault, keeps held terrain tickets refreshed on
                // the usual schedule so they do not lapse, and starts one release; failures while
                // already releasing are only logged and retried next tick.
                lease.terrainFault = true; long now = lease.level.getGameTime();
                if (lease.lastTerrainRefresh == Long.MIN_VALUE || now - lease.lastTerrainRefresh >= TERRAIN_REFRESH_TICKS) {
                    try { for (long packed : lease.terrain) lease.level.getChunkSource().addRegionTicket(TERRAIN,
                        new ChunkPos(packed), 2, lease.id.craft); lease.lastTerrainRefresh = now; }
                    catch (RuntimeException retry) { LOG.debug("Could not refresh held terrain during cleanup for {}", lease.id, retry); }
                }
                if (!lease.clock.releasing) { LOG.warn("Releasing craft {} after a loading error", lease.id, ex); release(lease, "terrain_error"); }
                else LOG.debug("Cleanup will retry for {}", lease.id, ex);
            }
        }
        // Periodic sweep; with an interval of 200 it runs on server ticks 0, 200, 400 and so on.
        if (event.getServer().getTickCount() % LoaderConfig.ORPHAN_INTERVAL.get() == 0) clearOrphans(event.getServer().getAllLevels(), false);
    }

    /**
     * With all set, it removes every COMPUTER ticket. Otherwise it removes only those with no live
     * lease on that craft or with a key other than that lease's own. It iterates copies of the
     * collected entries and tickets while removing.
     */
    private void clearOrphans(Iterable<ServerLevel> levels, boolean all) {
        for (ServerLevel level : levels) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (var entry : new ArrayList<>(container.collectForceLoadTickets().entrySet())) for (SubLevelLoadingTicket ticket :
                    new ArrayList<>(entry.getValue())) {
                if (!ticket.type().equals(COMPUTER)) continue;
                Lease authority = leases.get(new CraftKey(level.dimension().location(), ticket.subLevelId()));
                if (all || authority == null || !authority.ticketKey.equals(ticket.key()))
                    container.removeForceLoadTicket(entry.getKey(), COMPUTER, (String) ticket.key());
            }
        }
    }

    /**
     * Removes each lease separately so one failure does not stop the rest, then sweeps all
     * COMPUTER tickets and unbinds the server so later calls report COMPUTER_UNAVAILABLE.
     */
    void stopping(ServerStoppingEvent event) {
        if (event.getServer() != server) return;
        for (Lease lease : new ArrayList<>(leases.values())) try { remove(lease, "server_stopping"); }
            catch (RuntimeException ex) { LOG.warn("Could not finish cleanup for {} during server stop", lease.id, ex); }
        clearOrphans(event.getServer().getAllLevels(), true);
        leases.clear(); server = null;
    }

    /**
     * Sorted by dimension id string, then by craft UUID.
     */
    List<Lease> list() { return leases.values().stream().sorted(Comparator.comparing((Lease lease) ->
        lease.id.dimension.toString()).thenComparing(lease -> lease.id.craft)).toList(); }
    /**
     * A null craft matches every lease; the count includes leases that were already releasing,
     * since release silently ignores a second request.
     */
    int revoke(UUID craft) { int count = 0; for (Lease lease : new ArrayList<>(leases.values())) if (craft == null || lease.id.craft.equals(craft)) { release(lease, "admin_revoked"); count++; } return count; }
    /**
     * Logs at INFO when LOG_LIFECYCLE is on, otherwise at DEBUG, with the same message either way.
     */
    private void lifecycle(String action, Lease lease, String reason) {
        String message = "{} lease for computer {} / {} / {} ({})";
        if (LoaderConfig.LOG_LIFECYCLE.get()) LOG.info(message, action, lease.computer, lease.id.dimension, lease.id.craft, reason);
        else LOG.debug(message, action, lease.computer, lease.id.dimension, lease.id.craft, reason);
    }
}
