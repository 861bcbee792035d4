/*
 * Stand-in for Minecraft's ServerChunkCache: region tickets and loaded chunks. A region ticket
 * lapses once its type's lifetime in ticks has passed since it was last added; a chunk is present
 * once getChunk loaded it or while a live ticket's radius covers it.
 */
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private record Ticket(TicketType<?> type, long pos, int radius, Object value) {}

    private final ServerLevel level;
    /** Each ticket with the game time it was last added. */
    private final Map<Ticket, Long> tickets = new LinkedHashMap<>();
    private final Set<Long> loaded = new HashSet<>();

    ServerChunkCache(ServerLevel level) { this.level = level; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.put(new Ticket(type, pos.toLong(), radius, value), level.getGameTime());
    }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.remove(new Ticket(type, pos.toLong(), radius, value));
    }
    public LevelChunk getChunkNow(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        boolean covered = tickets.keySet().stream().anyMatch(ticket -> {
            ChunkPos centre = new ChunkPos(ticket.pos());
            return Math.abs(centre.x - x) <= ticket.radius() && Math.abs(centre.z - z) <= ticket.radius();
        });
        return covered || loaded.contains(pos.toLong()) ? new LevelChunk(pos) : null;
    }
    LevelChunk load(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        loaded.add(pos.toLong());
        return new LevelChunk(pos);
    }
    void tick(long now) {
        tickets.entrySet().removeIf(entry -> now - entry.getValue() >= entry.getKey().type().lifetime());
    }
    /** The host's view: the centre of every region ticket held. */
    public List<ChunkPos> regionTicketCentres() {
        return tickets.keySet().stream().map(ticket -> new ChunkPos(ticket.pos())).toList();
    }
}
