/* Stand-in for CC: Tweaked's IComputerSystem: the computer an API belongs to. */
package dan200.computercraft.api.lua;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface IComputerSystem {
    ServerLevel getLevel();
    BlockPos getPosition();
    int getID();
    void queueEvent(String event, Object... arguments);
}
