/* Stand-in for CC: Tweaked's ILuaAPIFactory: creates an API for a computer, or null for none. */
package dan200.computercraft.api.lua;

@FunctionalInterface
public interface ILuaAPIFactory {
    ILuaAPI create(IComputerSystem system);
}
