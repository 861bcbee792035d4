/* Stand-in for Minecraft's ServerLevel: its dimension, server, game time, empty-time counter and chunks. */
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel {
    private final MinecraftServer server;
    private final ResourceKey dimension;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private long gameTime;
    /** Ticks the level has gone without something keeping it busy. */
    public int emptyTime;

    public ServerLevel(MinecraftServer server, ResourceLocation dimension) {
        this.server = server; this.dimension = new ResourceKey(dimension);
        server.addLevel(this);
    }
    public ResourceKey dimension() { return dimension; }
    public MinecraftServer getServer() { return server; }
    public long getGameTime() { return gameTime; }
    public void resetEmptyTime() { emptyTime = 0; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    /** Loads the chunk on the spot when it is not loaded yet. */
    public LevelChunk getChunk(int x, int z) { return chunkSource.load(x, z); }

    /** One level tick, run by the server: game time advances and lapsed tickets go. */
    public void tick() { gameTime++; emptyTime++; chunkSource.tick(gameTime); }
}
