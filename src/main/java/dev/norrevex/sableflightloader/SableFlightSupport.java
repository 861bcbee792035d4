/*
 * Mod entry point that registers the server config and creates one LoaderService, shared by every
 * computer's LoaderApi and by the admin commands. It hooks the service's started, tick and
 * stopping handlers and command registration onto the NeoForge event bus.
 */
package dev.norrevex.sableflightloader;

import dan200.computercraft.api.ComputerCraftAPI;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Bridge between CC: Tweaked and Sable's public API. */
@Mod(SableFlightSupport.MOD_ID)
public final class SableFlightSupport {
    public static final String MOD_ID = "sableflightloader";
    public static final String VERSION = "1.0.1";
    /**
     * Reported as apiVersion in both the active and the inactive status maps.
     */
    public static final int API_VERSION = 1;

    public SableFlightSupport(ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, LoaderConfig.SPEC);
        LoaderService service = new LoaderService();
        ComputerCraftAPI.registerAPIFactory(system -> new LoaderApi(service, system));
        NeoForge.EVENT_BUS.addListener(service::started);
        NeoForge.EVENT_BUS.addListener(service::tick);
        NeoForge.EVENT_BUS.addListener(service::stopping);
        LoaderCommands commands = new LoaderCommands(service);
        NeoForge.EVENT_BUS.addListener(
                (RegisterCommandsEvent event) -> commands.register(event));
    }
}
