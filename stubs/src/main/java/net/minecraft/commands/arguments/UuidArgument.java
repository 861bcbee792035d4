/* Stand-in for Minecraft's UuidArgument: a command argument holding a UUID. */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;

public final class UuidArgument implements ArgumentType<UUID> {
    public static UuidArgument uuid() { return new UuidArgument(); }
    public static UUID getUuid(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, UUID.class);
    }
    /**
     * Takes the whole word, whereas Minecraft's reads from a StringReader and stops at the first
     * character outside hex digits and hyphens.
     */
    @Override public UUID parse(String word) throws CommandSyntaxException {
        try { return UUID.fromString(word); }
        catch (IllegalArgumentException ex) { throw new CommandSyntaxException("Invalid UUID: " + word); }
    }
}
