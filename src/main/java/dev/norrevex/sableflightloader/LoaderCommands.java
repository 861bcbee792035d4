/*
 * Registers the operator-only /sableloader command, requiring permission level 2, with status,
 * list, revoke and revoke_all subcommands that read or act on the service's current lease list.
 * Each executor returns a count as the command's integer result. status summarises the list, list
 * pages through it ten at a time, and the revoke forms ask the service to release leases and
 * report how many were affected.
 */
package dev.norrevex.sableflightloader;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

final class LoaderCommands {
    private final LoaderService service; LoaderCommands(LoaderService service) { this.service = service; }
    void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("sableloader").requires(source -> source.hasPermission(2))
                .then(Commands.literal("status").executes(context -> {
                    List<LoaderService.Lease> leases = service.list();
                    // Leases in release grace are still in the list, so they count toward the
                    // leases total as well as toward releasing.
                    int releasing = (int) leases.stream().filter(lease -> lease.clock.releasing).count();
                    // Adds up terrain entries across all leases.
                    int centers = leases.stream().mapToInt(lease -> lease.terrain.size()).sum();
                    context.getSource().sendSuccess(() -> Component.literal("CC: Sable Flight Support " + SableFlightSupport.VERSION
                            + " | enabled=" + LoaderConfig.ENABLED.get()
                            + " | leases=" + leases.size() + "/" + LoaderConfig.MAX_CRAFT.get()
                            + " | releasing=" + releasing + " | terrain ticket centres=" + centers), false);
                    // The lease count becomes the command result.
                    return leases.size();
                }))
                .then(Commands.literal("list").executes(context -> list(context.getSource(), 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> list(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
                .then(Commands.literal("revoke").then(Commands.argument("craft", UuidArgument.uuid()).executes(context -> {
                    UUID craft = UuidArgument.getUuid(context, "craft");
                    // The service returns how many leases it released for this craft.
                    int revoked = service.revoke(craft);
                    context.getSource().sendSuccess(() -> Component.literal("Requested release of " + revoked
                            + " own lease(s) for " + craft + "; propulsion is not controlled by this command."), true);
                    return revoked;
                })))
                .then(Commands.literal("revoke_all").executes(context -> {
                    // A null craft is used here to revoke every lease.
                    int revoked = service.revoke(null);
                    context.getSource().sendSuccess(() -> Component.literal("Requested release of "
                            + revoked + " own lease(s); propulsion is not controlled by this command."), true);
                    return revoked;
                })));
    }
    private int list(CommandSourceStack source, int requestedPage) {
        List<LoaderService.Lease> leases = service.list();
        // Ceiling of size/10, never below 1: 23 leases give (23+9)/10 = 3 pages, and 0 leases
        // still give 1 page so page 1 is valid.
        int pages = Math.max(1, (leases.size() + 9) / 10);
        // Only the upper bound is checked here; the argument type already enforces a minimum of 1,
        // and the bare form uses page 1.
        if (requestedPage > pages) { source.sendFailure(Component.literal("Page must be between 1 and " + pages)); return 0; }
        source.sendSuccess(() -> Component.literal("CC: Sable Flight Support leases " + requestedPage + "/" + pages), false);
        // Page 3 of 23 leases walks indices 20 to 22.
        for (int index = (requestedPage - 1) * 10; index < Math.min(leases.size(), requestedPage * 10); index++) {
            LoaderService.Lease lease = leases.get(index);
            source.sendSuccess(() -> Component.literal(lease.id.craft() + " | " + lease.id.dimension()
                    + " | computer " + lease.computer
                    + " | " + lease.clock.reason + " | terrain centres " + lease.terrain.size()), false);
        }
        // Returns the number of rows shown: page 3 of 23 gives min(10, 23-20) = 3, and an empty
        // list on page 1 gives 0.
        return Math.min(10, leases.size() - (requestedPage - 1) * 10);
    }
}
