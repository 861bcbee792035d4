/*
 * Stand-in for CC: Tweaked's ComputerCraftAPI: keeps the registered API factories; createAPIs is
 * the host's part, giving a new computer one API from each factory that offers one.
 */
package dan200.computercraft.api;

import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.ILuaAPIFactory;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComputerCraftAPI {
    private static final List<ILuaAPIFactory> FACTORIES = new CopyOnWriteArrayList<>();

    public static void registerAPIFactory(ILuaAPIFactory factory) { FACTORIES.add(factory); }
    public static List<ILuaAPI> createAPIs(IComputerSystem system) {
        return FACTORIES.stream().map(factory -> factory.create(system)).filter(Objects::nonNull).toList();
    }
    private ComputerCraftAPI() {}
}
