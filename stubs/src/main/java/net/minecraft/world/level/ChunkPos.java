/* Stand-in for Minecraft's ChunkPos: chunk x in the low 32 bits of the packed long, z in the high. */
package net.minecraft.world.level;

public class ChunkPos {
    public final int x, z;

    public ChunkPos(int x, int z) { this.x = x; this.z = z; }
    public ChunkPos(long packed) { this((int) packed, (int) (packed >>> 32)); }
    public long toLong() { return ((long) x & 0xFFFF_FFFFL) | ((long) z << 32); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
