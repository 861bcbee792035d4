/* Stand-in for Minecraft's CommandSourceStack: a permission level and where messages to the source go. */
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(int permissionLevel, Consumer<Component> output) {
        this.permissionLevel = permissionLevel; this.output = output;
    }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    /**
     * Ignores allowLogging, unlike Minecraft, which also broadcasts logged successes to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { output.accept(message.get()); }
    public void sendFailure(Component message) { output.accept(message); }
}
