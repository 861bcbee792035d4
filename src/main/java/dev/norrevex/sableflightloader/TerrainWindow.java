/*
 * Computes which chunk coordinates should be kept loaded around a craft's bounding box, for where
 * it is now and along a predicted horizontal offset, capped by a chunk budget. plan checks the
 * policy and bounds, fills the current footprint through append, then extends copies of that set
 * at evenly spaced offsets. It keeps the last copy that fit and flags when the sweep stopped
 * early.
 */
package dev.norrevex.sableflightloader;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

final class TerrainWindow {
    private static final double LIMIT = 30_000_000.0;
    /**
     * -1,875,000 × 16 is -30,000,000, and 1,874,999 is the last chunk below +30,000,000, so chunk
     * indices stay inside LIMIT.
     */
    private static final int MIN_CHUNK = -1_875_000;
    private static final int MAX_CHUNK = 1_874_999;

    record Bounds(double minX, double minZ, double maxX, double maxZ) {}
    record Plan(Set<Long> centers, Set<Long> current, boolean clamped) {}

    static Plan plan(Bounds bounds, double dx, double dz, int margin, int budget) {
        if (margin < 1 || margin > 2 || budget < 1 || budget > 256) {
            throw new IllegalArgumentException("Invalid terrain policy");
        }
        if (!finite(bounds.minX) || !finite(bounds.minZ) || !finite(bounds.maxX)
                || !finite(bounds.maxZ) || bounds.minX > bounds.maxX
                || bounds.minZ > bounds.maxZ || bounds.minX >= LIMIT || bounds.minZ >= LIMIT
                || bounds.maxX <= -LIMIT || bounds.maxZ <= -LIMIT
                || !Double.isFinite(dx) || !Double.isFinite(dz)) {
            throw new IllegalArgumentException("Invalid or out-of-world craft bounds");
        }
        final double distance = Math.hypot(dx, dz);
        // The extra 0.001 tolerates rounding on a prediction of exactly 512 blocks.
        if (distance > 512.001) throw new IllegalArgumentException("Prediction exceeds maximum distance");

        final LinkedHashSet<Long> current = new LinkedHashSet<>();
        // Only the current footprint is a hard error; later sweep steps that overflow just set
        // clamped.
        if (!append(current, bounds, 0.0, 0.0, margin, budget)) {
            throw new IllegalArgumentException("Current craft footprint exceeds the terrain ticket budget");
        }
        var centers = new LinkedHashSet<>(current);
        // Sweep the footprint along the predicted offset in steps of at most 12 blocks;
        // stop at the first step that no longer fits the budget.
        final int steps = Math.max(1, (int) Math.ceil(distance / 12.0));
        boolean clamped = false;
        for (int i = 1; i <= steps; ++i) {
            // Working on a copy means a failed step leaves centers as the union of every earlier
            // step that fit.
            var next = new LinkedHashSet<>(centers);
            // For dx = 30 and dz = 0, steps is ceil(2.5) = 3, giving offsets 10, 20 and 30.
            double x = dx * i / steps;
            double z = dz * i / steps;
            if (!append(next, bounds, x, z, margin, budget)) {
                clamped = true;
                break;
            }
            centers = next;
        }
        return new Plan(Collections.unmodifiableSet(centers), Collections.unmodifiableSet(current), clamped);
    }

    private static boolean append(Set<Long> set, Bounds bounds, double offsetX, double offsetZ,
            int margin, int budget) {
        if (!finite(bounds.minX + offsetX) || !finite(bounds.maxX + offsetX)
                || !finite(bounds.minZ + offsetZ) || !finite(bounds.maxZ + offsetZ)) return false;
        final int minCx = Math.max(MIN_CHUNK, chunk(bounds.minX + offsetX) - margin);
        final int minCz = Math.max(MIN_CHUNK, chunk(bounds.minZ + offsetZ) - margin);
        final int maxCx = Math.min(MAX_CHUNK,
                chunk(Math.max(bounds.minX + offsetX, bounds.maxX + offsetX - 0.0000001)) + margin);
        final int maxCz = Math.min(MAX_CHUNK,
                chunk(Math.max(bounds.minZ + offsetZ, bounds.maxZ + offsetZ - 0.0000001)) + margin);
        if (maxCx < minCx || maxCz < minCz) return false;
        // Checking the rectangle's area first avoids looping over a huge range, and the long
        // product cannot overflow.
        if ((long) (maxCx - minCx + 1) * (maxCz - minCz + 1) > budget) return false;
        for (int cx = minCx; cx <= maxCx; ++cx) {
            for (int cz = minCz; cz <= maxCz; ++cz) {
                set.add(pack(cx, cz));
                // The set may already hold earlier chunks, so the union's size is what counts
                // against the budget.
                if (set.size() > budget) return false;
            }
        }
        return true;
    }

    static int chunk(double value) {
        // floor sends -1 to chunk -1, where truncation would give 0.
        return (int) Math.floor(value / 16.0);
    }

    // Chunk x in the low 32 bits, chunk z in the high 32 bits.
    static long pack(int cx, int cz) {
        // Masking stops a negative cx from sign-extending into the z half.
        return ((long) cx & 0xFFFF_FFFFL) | ((long) cz << 32);
    }
    private static boolean finite(double value) {
        // Values beyond ±LIMIT count as not finite.
        return Double.isFinite(value) && Math.abs(value) <= LIMIT;
    }
    private TerrainWindow() {}
}
