/* Stand-in for CC: Tweaked's ILuaAPI: a global Lua API, told when its computer starts and stops. */
package dan200.computercraft.api.lua;

public interface ILuaAPI {
    String[] getNames();
    default String getModuleName() { return null; }
    default void startup() {}
    default void shutdown() {}
}
