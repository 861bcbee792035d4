/* Stand-in for Minecraft's ResourceKey: here only the key of a level's dimension. */
package net.minecraft.resources;

public record ResourceKey(ResourceLocation location) {
}
