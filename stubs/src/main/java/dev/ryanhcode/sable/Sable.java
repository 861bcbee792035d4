/* Stand-in for Sable's entry class: HELPER finds the sub-level holding a block position. */
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class Sable {
    public static final Helper HELPER = new Helper();

    public static final class Helper {
        /** The sub-level whose bounds hold the centre of that block, or null. */
        public SubLevel getContaining(ServerLevel level, BlockPos pos) {
            double x = pos.x() + 0.5, y = pos.y() + 0.5, z = pos.z() + 0.5;
            for (ServerSubLevel subLevel : SubLevelContainer.getContainer(level).subLevels) {
                BoundingBox3dc b = subLevel.boundingBox();
                if (x >= b.minX() && x <= b.maxX() && y >= b.minY() && y <= b.maxY() && z >= b.minZ() && z <= b.maxZ())
                    return subLevel;
            }
            return null;
        }
        private Helper() {}
    }
    private Sable() {}
}
