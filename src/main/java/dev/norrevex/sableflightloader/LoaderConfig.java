/*
 * Declares the mod's configuration spec as static fields, all built once in the static
 * initialiser. Each value has a default and, for numbers, an allowed range; the terrain settings
 * are nested in a "terrain" section opened by push and closed by pop. Other classes read the
 * values through get() calls, such as the flag and limit reads in the API and commands.
 */
package dev.norrevex.sableflightloader;

import net.neoforged.neoforge.common.ModConfigSpec;

final class LoaderConfig {
    static final ModConfigSpec SPEC;
    static final ModConfigSpec.BooleanValue ENABLED, TERRAIN_ENABLED, LOG_LIFECYCLE;
    static final ModConfigSpec.IntValue MAX_CRAFT, HEARTBEAT, MAX_FLIGHT, GRACE;
    static final ModConfigSpec.IntValue MARGIN, MAX_CENTERS, ORPHAN_INTERVAL;
    static final ModConfigSpec.DoubleValue LOOKAHEAD, MAX_LOOKAHEAD;

    private LoaderConfig() {}
    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ENABLED = builder.comment("Allow computers to acquire loading leases. Disabling releases existing leases with grace.")
                .define("enabled", true);
        // Leases in release grace count against this limit.
        MAX_CRAFT = builder.comment("Maximum simultaneous leases, including those in release grace.")
                .defineInRange("maxActiveCraft", 32, 1, 1024);
        // Heartbeat and flight limits are in game seconds, while the grace and scan intervals are
        // in ticks.
        HEARTBEAT = builder.comment("Lease expires without a heartbeat after this many game seconds.")
                .defineInRange("heartbeatSeconds", 6, 2, 60);
        MAX_FLIGHT = builder.comment("Maximum lifetime of one lease, in game seconds. Renewal never resets this deadline.")
                .defineInRange("maxFlightSeconds", 300, 20, 3600);
        // The minimum grace is 14 ticks.
        GRACE = builder.comment("Ticks retained after release, expiry or shutdown. This does not turn off propulsion.")
                .defineInRange("releaseGraceTicks", 20, 14, 100);
        // Opening the section keeps this "enabled" key separate from the top-level "enabled"
        // defined above.
        builder.push("terrain");
        TERRAIN_ENABLED = builder.comment("Queue normal world chunks around the craft as well as the native Sable ticket.").define("enabled", true);
        MARGIN = builder.comment("Chunk margin around the complete craft footprint, not just its centre.").defineInRange("marginChunks", 1, 1, 2);
        // Lookahead time from 0 to 3 seconds, with 0.6 as the default.
        LOOKAHEAD = builder.comment("Predict terrain requirements this many game seconds ahead using current velocity.").defineInRange("lookaheadSeconds", 0.6, 0.0, 3.0);
        MAX_LOOKAHEAD = builder.comment("Maximum predictive distance in blocks. Teleports are not predicted.").defineInRange("maxLookaheadBlocks", 162.0, 0.0, 512.0);
        // Each string passed to comment becomes its own comment line.
        MAX_CENTERS = builder.comment("Maximum terrain ticket centres per craft. An oversized current footprint is refused.",
                "Prediction is shortened when it exceeds this budget; status.terrainClamped reports this.",
                "Each centre uses a vanilla region ticket, which also loads neighbouring chunks.").defineInRange("maxTicketCentersPerCraft", 64, 25, 256);
        builder.pop();
        // Defined after pop, so this key is top-level again.
        ORPHAN_INTERVAL = builder.comment("Ticks between scans for stale tickets owned by this mod. Other ticket types are untouched.")
                .defineInRange("orphanScanIntervalTicks", 200, 20, 1200);
        LOG_LIFECYCLE = builder.comment("Log every lease acquisition/release at INFO. Otherwise these use DEBUG.").define("logLifecycle", false);
        // Every static final field is assigned before build, so the spec is complete once the
        // class initialises.
        SPEC = builder.build();
    }
}
