/*
 * Exercises each job the mod offers on the example server it inherits from HostTest. The jobs
 * covered are config and API registration, the Lua functions from getVersion to sample, the
 * per-tick work that expires leases and replans terrain, server start and stop, and the
 * sableloader status, list and revoke commands. Each test drives Lua calls and server ticks. It
 * then checks the returned maps, the force-load and region tickets left on the level, and the
 * sableloader_lease event lines written to out. Times are traced at 20 ticks a second, so a
 * 120-tick heartbeat reads as 6 s.
 */
package dev.norrevex.sableflightloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.ExampleServer;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;

/** One short test for each job, through the mod as SableFlightSupport joins it to its hosts. */
class FlightLoadJobsTest extends HostTest {
    @Test void loadingRegistersConfigApiListenersAndCommand() throws Exception {
        // Loading must register LoaderConfig.SPEC as the server config. The following lines check
        // three more things: a computer got the API under the global name flightload, the command
        // tree answers, and acquire works on craft a.
        assertEquals(LoaderConfig.SPEC, ExampleServer.CONTAINER.configs.get(ModConfig.Type.SERVER));
        assertArrayEquals(new String[] {"flightload"}, pc.apis.get(0).getNames());
        // Status at permission level 4 returns 0 here, with no leases yet;
        // statusCommandSummarisesLeases gets 1 after one acquire.
        assertEquals(0, host.command("sableloader status", 4));
        assertEquals(true, call(pc, "acquire").get("active"));
    }

    @Test void versionAndCapabilitiesFollowTheConfig() throws Exception {
        assertEquals("1.0.1", pc.call("getVersion"));
        assertEquals(true, call(pc, "getCapabilities").get("enabled"));
        // Config edits show in getCapabilities on the next call without a restart, but
        // legacyGlobal still reports the flightload name.
        host.config("enabled", "false");
        host.config("terrain.enabled", "false");
        Map<String, Object> capabilities = call(pc, "getCapabilities");
        assertEquals(false, capabilities.get("enabled"));
        assertEquals(false, capabilities.get("terrainEnabled"));
        assertEquals("flightload", capabilities.get("legacyGlobal"));
    }

    @Test void acquirePinsTheCraftAndItsTerrain() throws Exception {
        Map<String, Object> status = call(pc, "acquire");
        assertEquals(craft.getUniqueId().toString(), status.get("craftId"));
        // Craft a lies within chunk 0, so the terrain window around it is 3 by 3, giving 9
        // centres; the level shows the same 9 region ticket centres.
        assertEquals(9, status.get("terrainTicketCenters"));
        assertEquals(true, status.get("terrainReady"));
        SubLevelLoadingTicket ticket = tickets(craft).iterator().next();
        // The craft itself is pinned by one Sable ticket of the COMPUTER type keyed by the lease's
        // ticketKey; the stale-ticket clearing and the orphan sweep in other tests tell the mod's
        // own tickets apart by that type and key.
        assertEquals(LoaderService.COMPUTER, ticket.type());
        assertEquals(lease(pc).ticketKey, ticket.key());
        assertEquals(9, host.level.getChunkSource().regionTicketCentres().size());
        assertTrue(event("acquired", craft, "active"));
    }

    @Test void heartbeatAndAcquireRenewButNeverPastTheDeadline() throws Exception {
        // A 20 s limit puts the hard deadline 400 ticks after acquire. Each renewal sets expiry
        // 120 ticks ahead, but no later than that deadline. At ticks 100 and 200 this leaves 6.0
        // s. At tick 300 only 100 ticks remain, so both remaining and hard remaining read 5.0.
        host.config("maxFlightSeconds", "20");
        call(pc, "acquire");
        ticks(100);
        assertEquals(6.0, call(pc, "heartbeat").get("remainingSeconds"));
        ticks(100);
        assertEquals(6.0, call(pc, "acquire").get("remainingSeconds"));
        ticks(100);
        Map<String, Object> status = call(pc, "heartbeat");
        assertEquals(5.0, status.get("remainingSeconds"));
        assertEquals(5.0, status.get("hardRemainingSeconds"));
    }

    @Test void statusForNoLeaseAHeldLeaseAndAnOccupiedCraft() throws Exception {
        Map<String, Object> none = call(pc, "status");
        assertEquals(false, none.get("active"));
        assertEquals(false, none.get("occupied"));
        assertEquals("none", none.get("lastEndReason"));
        call(pc, "acquire");
        Map<String, Object> held = call(pc, "status");
        assertEquals(true, held.get("active"));
        assertEquals(true, held.get("ownerOnLeasedCraft"));
        // Computer 2 stands on craft a with no lease of its own, so its status reports the craft
        // as occupied by computer 1's lease.
        assertEquals(true, call(host.computer(2, 9, 70, 9), "status").get("occupied"));
    }

    @Test void releaseGivesGraceThenRemovesTheLease() throws Exception {
        call(pc, "acquire");
        // Release returns true for the owner and false for another computer on the same craft with
        // no lease. The lease then waits 20 ticks of grace, so its tickets stay at tick 19 and go
        // at tick 20, and later status calls keep requested as the last end reason.
        assertEquals(true, pc.call("release"));
        assertEquals(false, host.computer(2, 9, 70, 9).call("release"));
        assertEquals("requested", call(pc, "status").get("reason"));
        assertTrue(event("releasing", craft, "requested"));
        ticks(19);
        assertFalse(tickets(craft).isEmpty());
        ticks(1);
        assertTrue(tickets(craft).isEmpty());
        assertTrue(host.level.getChunkSource().regionTicketCentres().isEmpty());
        assertTrue(event("released", craft, "requested"));
        assertEquals("requested", call(pc, "status").get("lastEndReason"));
    }

    @Test @SuppressWarnings("unchecked") void sampleReadsPoseAndVelocities() throws Exception {
        // Turned a quarter about x, with an orientation left unnormalised; spinning about world z.
        host.craft("a", 0, 60, 0, 16, 80, 16, 4, 0, 3, 0, 0, 2, 1, 0, 0, 1);
        // The orientation is scaled to unit length, so w becomes sqrt(0.5). The local angular
        // velocity is the world spin (0,0,2) turned back through the quarter turn about x, giving
        // (0,2,0). The position is the centre of the bounds, (8,70,8).
        Map<String, Object> sample = call(pc, "sample");
        assertEquals(Map.of("x", 8.0, "y", 70.0, "z", 8.0), sample.get("position"));
        assertEquals(Math.sqrt(0.5), (Double) ((Map<String, Object>) sample.get("orientation")).get("w"), 1e-12);
        assertEquals(Map.of("x", 4.0, "y", 0.0, "z", 3.0), sample.get("linearVelocity"));
        Map<String, Double> local = (Map<String, Double>) sample.get("angularVelocity");
        assertEquals(2.0, local.get("y"), 1e-12);
        assertEquals(0.0, local.get("z"), 1e-12);
        assertEquals(Map.of("x", 0.0, "y", 0.0, "z", 2.0), sample.get("worldAngularVelocity"));
        assertEquals(craft.getUniqueId().toString(), sample.get("craftId"));
        assertEquals("minecraft:overworld", sample.get("dimension"));
    }

    @Test void ticksEndLeasesOnHeartbeatTimeoutAndHardDeadline() throws Exception {
        ServerSubLevel other = host.craft("b", 100, 60, 100, 110, 70, 110);
        // Craft b's lease is taken under the default 120-tick heartbeat, so it times out at tick
        // 120 even though heartbeatSeconds is 60 by then. pc's lease, taken after the change, gets
        // a 60 s heartbeat and instead meets its 400-tick hard deadline at 119+1+279+1 = 400.
        call(host.computer(2, 105, 65, 105), "acquire");
        host.config("heartbeatSeconds", "60");
        host.config("maxFlightSeconds", "20");
        call(pc, "acquire");
        ticks(119);
        assertFalse(event("releasing", other, "heartbeat_timeout"));
        ticks(1);
        assertTrue(event("releasing", other, "heartbeat_timeout"));
        ticks(279);
        assertFalse(event("releasing", craft, "hard_timeout"));
        ticks(1);
        assertTrue(event("releasing", craft, "hard_timeout"));
    }

    @Test void ticksReplanTerrainAsVelocityChanges() throws Exception {
        call(pc, "acquire");
        // 100 blocks/s for 0.6 s sweeps the footprint 60 blocks east: chunks -1..5 by -1..1.
        host.craft("a", 0, 60, 0, 16, 80, 16, 100, 0, 0);
        // Seven chunk columns (-1..5) by three rows (-1..1) give 21 centres after one tick; once
        // the velocity is zero again, the next tick shrinks the window back to the 9 around chunk
        // 0.
        ticks(1);
        assertEquals(21, host.level.getChunkSource().regionTicketCentres().size());
        host.craft("a", 0, 60, 0, 16, 80, 16);
        ticks(1);
        assertEquals(9, call(pc, "status").get("terrainTicketCenters"));
        assertEquals(9, host.level.getChunkSource().regionTicketCentres().size());
    }

    @Test void shutdownOrRebootEndsTheLease() throws Exception {
        ServerSubLevel other = host.craft("b", 100, 60, 100, 110, 70, 110);
        ExampleServer.Computer second = host.computer(2, 105, 65, 105);
        call(pc, "acquire");
        call(second, "acquire");
        // pc shuts down and second reboots with no shutdown first; both leases end as
        // computer_shutdown. After the 20-tick grace, pc, booted again, still reports that as its
        // last end reason.
        pc.shutdown();
        second.boot();
        ticks(1);
        assertTrue(event("releasing", other, "computer_shutdown"));
        ticks(20);
        pc.boot();
        assertEquals("computer_shutdown", call(pc, "status").get("lastEndReason"));
        assertEquals("computer_shutdown", call(second, "status").get("lastEndReason"));
        assertTrue(tickets(craft).isEmpty());
    }

    @Test void startClearsStaleTicketsAndStopEndsEverything() throws Exception {
        SubLevelLoadingTicketType<String> foreign = SubLevelLoadingTicketType.create(
            ResourceLocation.fromNamespaceAndPath("other", "anchor"), Codec.STRING);
        // A ticket of another mod's type must survive. The started event removes only the mod's
        // own tickets, including the one pc just took, so only the key kept is left.
        host.sable.addForceLoadTicket(craft, foreign, "kept");
        call(pc, "acquire");
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(host.server));
        assertEquals(Set.of("kept"), keys(craft));
        call(pc, "acquire");
        // Stopping releases at once with no grace, so the event is released rather than releasing.
        // Only the foreign ticket remains, region tickets are gone, and the API refuses later
        // calls with COMPUTER_UNAVAILABLE.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(host.server));
        assertEquals(1, tickets(craft).size());
        assertTrue(event("released", craft, "server_stopping"));
        assertTrue(host.level.getChunkSource().regionTicketCentres().isEmpty());
        assertTrue(error(pc, "status").startsWith("[COMPUTER_UNAVAILABLE]"));
    }

    @Test void statusCommandSummarisesLeases() throws Exception {
        call(pc, "acquire");
        // The command returns the number of leases, 1 here. The 32 in the summary is the
        // maxActiveCraft limit, the value FlightLoadRulesTest sets back.
        assertEquals(1, host.command("sableloader status", 4));
        assertTrue(out.contains("CC: Sable Flight Support 1.0.1 | enabled=true | leases=1/32 | releasing=0 | terrain ticket centres=9"));
    }

    @Test void listCommandShowsAPageOfLeases() throws Exception {
        call(pc, "acquire");
        // One lease fits on page 1 of 1, as one line giving craft id, dimension, owning computer
        // id, state and terrain centres.
        assertEquals(1, host.command("sableloader list", 4));
        assertTrue(out.contains("CC: Sable Flight Support leases 1/1"));
        assertTrue(out.contains(craft.getUniqueId() + " | minecraft:overworld | computer 1 | active | terrain centres 9"));
    }

    @Test void revokeCommandsReleaseOneCraftOrAll() throws Exception {
        ServerSubLevel other = host.craft("b", 100, 60, 100, 110, 70, 110);
        call(pc, "acquire");
        call(host.computer(2, 105, 65, 105), "acquire");
        // Revoking by id ends only craft a's lease. revoke_all then returns 2, counting craft a's
        // lease that was already releasing as well as craft b's.
        assertEquals(1, host.command("sableloader revoke " + craft.getUniqueId(), 4));
        assertTrue(event("releasing", craft, "admin_revoked"));
        assertFalse(event("releasing", other, "admin_revoked"));
        assertEquals(2, host.command("sableloader revoke_all", 4));
        assertTrue(event("releasing", other, "admin_revoked"));
        assertTrue(out.contains("Requested release of 2 own lease(s); propulsion is not controlled by this command."));
    }
}
