/* Stand-in for Minecraft's LevelChunk: a loaded chunk, known here by its position alone. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public record LevelChunk(ChunkPos pos) {
}
