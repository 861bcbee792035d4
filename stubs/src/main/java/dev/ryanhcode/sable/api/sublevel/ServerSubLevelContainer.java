/*
 * Stand-in for Sable's ServerSubLevelContainer: a level's crafts, the force-load tickets kept per
 * craft, and the physics pipeline reading a craft's pose.
 */
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerSubLevelContainer extends SubLevelContainer {
    /** The host's view: the crafts assembled in this level. */
    public final List<ServerSubLevel> subLevels = new CopyOnWriteArrayList<>();
    private final Map<ServerSubLevel, Set<SubLevelLoadingTicket>> tickets = new LinkedHashMap<>();
    private final PhysicsSystem physics = new PhysicsSystem();

    /** Whether a ticket was added; false when the craft already holds this one. */
    public <T> boolean addForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T key) {
        return tickets.computeIfAbsent(subLevel, s -> new LinkedHashSet<>())
            .add(new SubLevelLoadingTicket(type, key, subLevel.getUniqueId()));
    }
    public <T> void removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T key) {
        Set<SubLevelLoadingTicket> held = tickets.get(subLevel);
        if (held != null && held.remove(new SubLevelLoadingTicket(type, key, subLevel.getUniqueId())) && held.isEmpty())
            tickets.remove(subLevel);
    }
    /** A copy of every craft's tickets. */
    public Map<ServerSubLevel, Set<SubLevelLoadingTicket>> collectForceLoadTickets() {
        Map<ServerSubLevel, Set<SubLevelLoadingTicket>> copy = new LinkedHashMap<>();
        tickets.forEach((subLevel, held) -> copy.put(subLevel, Set.copyOf(held)));
        return copy;
    }
    public PhysicsSystem physicsSystem() { return physics; }

    public static final class PhysicsSystem {
        private final Pipeline pipeline = new Pipeline();
        public Pipeline getPipeline() { return pipeline; }
    }

    public static final class Pipeline {
        public Pose3d readPose(ServerSubLevel subLevel, Pose3d pose) {
            pose.position().set(subLevel.position);
            pose.orientation().set(subLevel.orientation);
            return pose;
        }
    }
}
