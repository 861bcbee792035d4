/*
 * Shared setup and helpers for the loader tests. JUnit makes a new instance for each test method,
 * so each test gets a fresh server, craft a and computer 1 at (8,70,8). The helpers run Lua
 * functions, advance ticks and read back tickets, leases and event lines written to out.
 */
package dev.norrevex.sableflightloader;

import static org.junit.jupiter.api.Assertions.assertThrows;

import dan200.computercraft.api.lua.LuaException;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.ExampleServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** A fresh example server with craft a (chunks 0..0, nine terrain centres) and computer 1 on it. */
abstract class HostTest {
    final List<String> out = new ArrayList<>();
    final ExampleServer host = new ExampleServer(out::add);
    final ServerSubLevel craft = host.craft("a", 0, 60, 0, 16, 80, 16);
    final ExampleServer.Computer pc = host.computer(1, 8, 70, 8);

    @SuppressWarnings("unchecked")
    static Map<String, Object> call(ExampleServer.Computer computer, String function) throws LuaException {
        return (Map<String, Object>) computer.call(function);
    }
    static String error(ExampleServer.Computer computer, String function) {
        // Fails the test unless the call raises a LuaException, and returns its message.
        return assertThrows(LuaException.class, () -> computer.call(function)).getMessage();
    }
    void ticks(int count) { for (int i = 0; i < count; i++) host.server.tick(); }
    Set<SubLevelLoadingTicket> tickets(ServerSubLevel ship) {
        // A craft with no force-load tickets gives an empty set.
        return host.sable.collectForceLoadTickets().getOrDefault(ship, Set.of());
    }
    Set<Object> keys(ServerSubLevel ship) {
        return tickets(ship).stream().map(SubLevelLoadingTicket::key).collect(Collectors.toSet());
    }
    static LoaderService.Lease lease(ExampleServer.Computer computer) {
        // Reads the lease field of the computer's first API, which must be a LoaderApi.
        return computer.apis.stream().map(api -> ((LoaderApi) api).lease).findFirst().orElseThrow();
    }
    boolean event(String type, ServerSubLevel ship, String reason) {
        // Only the end of each line is matched, so any prefix before the event is ignored.
        return out.stream().anyMatch(line -> line.endsWith(" event sableloader_lease " + type + " " + ship.getUniqueId() + " " + reason));
    }
}
