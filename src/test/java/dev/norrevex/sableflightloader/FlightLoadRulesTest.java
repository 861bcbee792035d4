/*
 * Checks the rules beneath the Lua jobs. LeaseClock's renew, due and release arithmetic and
 * TerrainWindow's chunk planning are tested directly on numbers. The other tests drive the example
 * server to reach each refusal code from acquire, heartbeat and sample, each reason a tick ends a
 * lease, the terrain refresh, the sweep of stale computer tickets and the command limits. Error
 * tests match the bracketed code at the start of the LuaException message.
 */
package dev.norrevex.sableflightloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.ExampleServer;

import java.util.Set;

import net.minecraft.core.BlockPos;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The rules, branches and error paths that the jobs rest on. */
class FlightLoadRulesTest extends HostTest {
    @Test void leaseClockRenewsUpToTheDeadlineAndReleasesOnce() {
        // Start 100 with heartbeat 120 and limit 6000 gives the deadline 100 + 6000 = 6100 and the
        // first expiry 100 + 120 = 220. Renewing at tick 220 itself is refused, because the lease
        // is already due as a heartbeat timeout at that tick.
        LeaseClock clock = new LeaseClock(100, 120, 6000);
        assertEquals(6100, clock.deadline);
        assertEquals(220, clock.expires);
        assertFalse(clock.renew(220, 120));
        assertEquals(LeaseClock.Due.HEARTBEAT_TIMEOUT, clock.due(220));
        // With a 200-tick limit, renewing at 100 asks for 220 but is capped to 200. Once expiry
        // equals the deadline, tick 200 reports HARD_TIMEOUT rather than HEARTBEAT_TIMEOUT.
        LeaseClock capped = new LeaseClock(0, 120, 200);
        assertTrue(capped.renew(100, 120));
        assertEquals(200, capped.expires);
        assertEquals(LeaseClock.Due.NONE, capped.due(199));
        assertEquals(LeaseClock.Due.HARD_TIMEOUT, capped.due(200));
        // Only the first release counts. It keeps the reason requested, blocks later renewals and
        // sets removal 20 ticks on, at 170.
        assertTrue(capped.release(150, 20, "requested"));
        assertFalse(capped.release(151, 20, "again"));
        assertFalse(capped.renew(160, 120));
        assertEquals("requested", capped.reason);
        assertEquals(LeaseClock.Due.NONE, capped.due(169));
        assertEquals(LeaseClock.Due.REMOVE, capped.due(170));
    }

    @Test void terrainWindowCoversTheFootprintWithinItsBudget() {
        // Bounds x -1..16 and z 0..16 cover chunk columns -1..0 and row 0. A one-chunk margin
        // widens that to -2..1 by -1..1, so 4 by 3 gives 12 centres, and chunk 2 stays out.
        TerrainWindow.Plan plan = TerrainWindow.plan(new TerrainWindow.Bounds(-1, 0, 16, 16), 0, 0, 1, 64);
        // x from -1 falls in chunk -1, so the margin reaches chunk -2.
        assertEquals(12, plan.current().size());
        assertTrue(plan.current().contains(TerrainWindow.pack(-2, -1)));
        assertFalse(plan.current().contains(TerrainWindow.pack(2, 0)));
        // pack puts z in the high 32 bits and the low 32 bits of x in the low half, so x -2 shows
        // as 0xFFFFFFFE.
        assertEquals((2L << 32) | 0xFFFF_FFFEL, TerrainWindow.pack(-2, 2));
        // A budget of 25 clamps the predicted window to 24 centres, which still include every
        // centre of the current window.
        TerrainWindow.Plan clamped = TerrainWindow.plan(new TerrainWindow.Bounds(0, 0, 16, 16), 512, 0, 1, 25);
        assertTrue(clamped.clamped());
        assertEquals(24, clamped.centers().size());
        assertTrue(clamped.centers().containsAll(clamped.current()));
        // A 160-block footprint spans 10 chunks a side, or 12 with the margin, and 12 by 12 gives
        // 144 centres, over the budget of 64. Margin 3 is refused as a policy, 513 is refused
        // where 512 was planned above, and a minimum above the maximum gives invalid bounds.
        String[] refusals = {
            refusal(() -> TerrainWindow.plan(new TerrainWindow.Bounds(0, 0, 160, 160), 0, 0, 1, 64)),
            refusal(() -> TerrainWindow.plan(new TerrainWindow.Bounds(0, 0, 16, 16), 0, 0, 3, 64)),
            refusal(() -> TerrainWindow.plan(new TerrainWindow.Bounds(0, 0, 16, 16), 513, 0, 1, 64)),
            refusal(() -> TerrainWindow.plan(new TerrainWindow.Bounds(16, 0, 0, 16), 0, 0, 1, 64))};
        assertEquals("Current craft footprint exceeds the terrain ticket budget", refusals[0]);
        assertEquals("Invalid terrain policy", refusals[1]);
        assertEquals("Prediction exceeds maximum distance", refusals[2]);
        assertEquals("Invalid or out-of-world craft bounds", refusals[3]);
    }
    private static String refusal(Executable plan) {
        return assertThrows(IllegalArgumentException.class, plan).getMessage();
    }

    @Test void acquireRefusals() throws Exception {
        // The refusals come in turn. Computer 3 stands on no craft, pc has no lease to renew, the
        // mod is off, and then computer 2 tries a craft pc already holds.
        assertTrue(error(host.computer(3, 500, 70, 500), "acquire").startsWith("[NOT_ON_CRAFT]"));
        assertTrue(error(pc, "heartbeat").startsWith("[NO_LEASE]"));
        host.config("enabled", "false");
        assertTrue(error(pc, "acquire").startsWith("[DISABLED]"));
        host.config("enabled", "true");
        call(pc, "acquire");
        assertTrue(error(host.computer(2, 9, 70, 9), "acquire").startsWith("[LEASE_CONFLICT]"));
        // A limit of 1, with craft a already held, blocks a second craft. Back at 32, craft b
        // regrown to 200 blocks square, or given a NaN velocity, is refused as TERRAIN_LIMIT.
        host.config("maxActiveCraft", "1");
        host.craft("b", 100, 60, 100, 110, 70, 110);
        assertTrue(error(host.computer(4, 105, 65, 105), "acquire").startsWith("[LIMIT_REACHED]"));
        host.config("maxActiveCraft", "32");
        host.craft("b", 100, 60, 100, 300, 70, 300);
        assertTrue(error(host.computers.get(4), "acquire").startsWith("[TERRAIN_LIMIT]"));
        host.craft("b", 100, 60, 100, 110, 70, 110, Double.NaN, 0, 0);
        assertTrue(error(host.computers.get(4), "acquire").startsWith("[TERRAIN_LIMIT]"));
    }

    @Test void renewalRefusalsStartTheRelease() throws Exception {
        ServerSubLevel other = host.craft("b", 100, 60, 100, 110, 70, 110);
        ExampleServer.Computer second = host.computer(2, 105, 65, 105);
        call(pc, "acquire");
        call(second, "acquire");
        // Removing the lease's ticket from outside makes the next heartbeat fail with TICKET_LOST
        // and start the release as ticket_removed. The heartbeat after that meets LEASE_RELEASING.
        host.sable.removeForceLoadTicket(craft, LoaderService.COMPUTER, lease(pc).ticketKey);
        assertTrue(error(pc, "heartbeat").startsWith("[TICKET_LOST]"));
        assertTrue(error(pc, "heartbeat").startsWith("[LEASE_RELEASING]"));
        assertEquals("ticket_removed", call(pc, "status").get("reason"));
        // Moving computer 2 onto craft a takes it off craft b, so its heartbeat ends that lease as
        // owner_changed.
        second.position = pc.position;
        assertTrue(error(second, "heartbeat").startsWith("[OWNER_CHANGED]"));
        assertTrue(event("releasing", other, "owner_changed"));
        // After the 20-tick grace, pc's lease on craft a is gone, so computer 2 can acquire craft
        // a. Disabling the mod then refuses its heartbeat and starts a release with reason
        // disabled.
        ticks(20);
        call(second, "acquire");
        host.config("enabled", "false");
        assertTrue(error(second, "heartbeat").startsWith("[DISABLED]"));
        assertEquals("disabled", call(second, "status").get("reason"));
    }

    @Test void heartbeatAfterExpiryWithinTheTickIsRefused() throws Exception {
        call(pc, "acquire");
        ticks(119);
        // Lua runs during the tick, after the level's time advanced and before the mod's tick handler.
        host.level.tick();
        // Acquire plus 119 ticks and this level tick reach the 120-tick expiry. The heartbeat must
        // then refuse by itself and begin the heartbeat_timeout release rather than wait for the
        // mod's handler.
        assertTrue(error(pc, "heartbeat").startsWith("[LEASE_EXPIRED]"));
        assertTrue(event("releasing", craft, "heartbeat_timeout"));
    }

    @Test void acquireAfterRebootReleasesTheEarlierLease() throws Exception {
        call(pc, "acquire");
        // No tick runs between boot and acquire, so acquire finds the earlier lease first. It ends
        // that lease as owner_changed and reports LEASE_RELEASING instead of taking a new one.
        pc.boot();
        assertTrue(error(pc, "acquire").startsWith("[LEASE_RELEASING]"));
        assertTrue(event("releasing", craft, "owner_changed"));
    }

    @Test void ticksReleaseForLostOwnerTicketCraftOrConfig() throws Exception {
        ServerSubLevel b = host.craft("b", 100, 60, 100, 110, 70, 110), c = host.craft("c", 200, 60, 200, 210, 70, 210);
        ServerSubLevel d = host.craft("d", 300, 60, 300, 310, 70, 310);
        call(pc, "acquire");
        call(host.computer(2, 105, 65, 105), "acquire");
        call(host.computer(3, 205, 65, 205), "acquire");
        call(host.computer(4, 305, 65, 305), "acquire");
        // One tick must catch three causes at once: pc moved off craft a, b's ticket removed and
        // craft c gone. A removed craft is released at once with no grace, and its tickets are
        // cleared. Disabling the mod then releases d on the next tick.
        pc.position = new BlockPos(500, 70, 500);
        host.sable.removeForceLoadTicket(b, LoaderService.COMPUTER, lease(host.computers.get(2)).ticketKey);
        host.run("craft c remove");
        ticks(1);
        assertTrue(event("releasing", craft, "owner_changed"));
        assertTrue(event("releasing", b, "ticket_removed"));
        assertTrue(event("released", c, "craft_removed"));
        assertTrue(tickets(c).isEmpty());
        host.config("enabled", "false");
        ticks(1);
        assertTrue(event("releasing", d, "disabled"));
    }

    @Test void terrainTicketsAreRefreshedAndDroppedWhenTerrainIsOff() throws Exception {
        host.config("heartbeatSeconds", "60");
        call(pc, "acquire");
        // A 60 s heartbeat keeps the lease alive past 200 ticks, and the 9 region tickets are
        // still in place then. Turning terrain off drops them on the next tick but leaves the
        // lease active.
        ticks(200);
        assertEquals(9, host.level.getChunkSource().regionTicketCentres().size());
        assertEquals(true, call(pc, "status").get("terrainReady"));
        host.config("terrain.enabled", "false");
        ticks(1);
        assertTrue(host.level.getChunkSource().regionTicketCentres().isEmpty());
        assertEquals(false, call(pc, "status").get("terrainReady"));
        assertEquals(true, call(pc, "status").get("active"));
    }

    @Test void orphanSweepRemovesOnlyStaleComputerTickets() throws Exception {
        ServerSubLevel other = host.craft("b", 100, 60, 100, 110, 70, 110);
        host.config("heartbeatSeconds", "60");
        call(pc, "acquire");
        // Extra COMPUTER tickets keyed stale, one on the leased craft and one on a craft with no
        // lease, survive 199 ticks and are swept at tick 200. The lease's own key is kept.
        host.sable.addForceLoadTicket(craft, LoaderService.COMPUTER, "stale");
        host.sable.addForceLoadTicket(other, LoaderService.COMPUTER, "stale");
        ticks(199);
        assertEquals(2, tickets(craft).size());
        ticks(1);
        assertEquals(Set.of(lease(pc).ticketKey), keys(craft));
        assertTrue(tickets(other).isEmpty());
    }

    @Test void commandsRefuseAPagePastTheLastAndPlayersBelowLevelTwo() throws Exception {
        // One lease makes a single page, so page 2 is refused with result 0. A source at level 1
        // fails the level-2 requirement, so no node matches and parsing throws.
        assertEquals(0, host.command("sableloader list 2", 4));
        assertTrue(out.contains("Page must be between 1 and 1"));
        assertThrows(CommandSyntaxException.class, () -> host.command("sableloader status", 1));
        assertEquals(0, host.command("sableloader status", 2));
    }

    @Test void sampleRefusesADegenerateOrientationOrNonFiniteVector() throws Exception {
        // An all-zero orientation cannot be scaled to unit length, so sample refuses it; an
        // infinite velocity component is refused as non-finite.
        host.craft("a", 0, 60, 0, 16, 80, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals("[SAMPLE_UNAVAILABLE] Native orientation is invalid", error(pc, "sample"));
        host.craft("a", 0, 60, 0, 16, 80, 16, Double.POSITIVE_INFINITY, 0, 0);
        assertEquals("[SAMPLE_UNAVAILABLE] Native state contains a non-finite vector", error(pc, "sample"));
    }
}
