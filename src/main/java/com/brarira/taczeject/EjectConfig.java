/*
 * Declares the mod's settings as two NeoForge config specs, both built once in the static
 * initializer. The common spec controls real, pickupable magazine drops. The client spec controls
 * cosmetic casings and magazines and the shared debris limits. Each value is a public static
 * handle that other code reads with get() at use time, so edits to the config take effect without
 * any code holding copies. Builder push and pop calls group the keys into sections, so the same
 * key name can appear in more than one section.
 */
package com.brarira.taczeject;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Common (server, synced) and client configuration.
 */
public final class EjectConfig {
    /** Which reloads drop a magazine. */
    public enum DropPolicy {
        /**
         * NONE never drops a magazine, EMPTY drops one only when it is empty, and ALL drops one on
         * every reload.
         */
        NONE, EMPTY, ALL;

        /** Whether this policy drops a magazine, given whether it is {@code empty}. */
        public boolean allows(boolean empty) {
            // Java binds && tighter than ||, so this reads as ALL, or (EMPTY and empty). For
            // example, EMPTY.allows(false) is false, ALL.allows(false) is true, and
            // NONE.allows(true) is false.
            return this == ALL || this == EMPTY && empty;
        }
    }

    /**
     * Both specs are assigned at the end of their builder runs below; TaczEject registers
     * COMMON_SPEC as COMMON and CLIENT_SPEC as CLIENT.
     */
    public static final ModConfigSpec COMMON_SPEC;
    public static final ModConfigSpec CLIENT_SPEC;

    // ---- common ----
    public static final ModConfigSpec.EnumValue<DropPolicy> REAL_MAGAZINE_DROP;
    /**
     * Ranges from 0 to 100 ticks, default 8, where 0 releases the magazine at the moment the
     * reload starts.
     */
    public static final ModConfigSpec.IntValue REAL_DROP_DELAY;
    public static final ModConfigSpec.IntValue PICKUP_DELAY;
    public static final ModConfigSpec.IntValue DESPAWN_TICKS;

    // ---- client ----
    public static final ModConfigSpec.BooleanValue CASINGS_ENABLED;
    public static final ModConfigSpec.BooleanValue HIDE_TACZ_SHELLS;
    public static final ModConfigSpec.IntValue CASING_LIFETIME;
    public static final ModConfigSpec.DoubleValue CASING_SCALE;
    public static final ModConfigSpec.EnumValue<DropPolicy> COSMETIC_MAGAZINE_DROP;
    public static final ModConfigSpec.IntValue MAGAZINE_LIFETIME;
    public static final ModConfigSpec.DoubleValue MAGAZINE_SCALE;
    public static final ModConfigSpec.IntValue MAGAZINE_DROP_DELAY;
    public static final ModConfigSpec.IntValue MAX_DEBRIS;
    public static final ModConfigSpec.IntValue RENDER_DISTANCE;
    public static final ModConfigSpec.BooleanValue IMPACT_SOUNDS;

    static {
        // Every push must be matched by a pop before build(), otherwise the section path is left
        // open when the spec is built.
        ModConfigSpec.Builder common = new ModConfigSpec.Builder();
        common.comment("Real magazine items (requires TaCZ Magazines). These are actual items that can be picked back up.").push("magazines");
        REAL_MAGAZINE_DROP = common
                .comment(
                        "Which reloads drop the magazine as a physical, pickupable item:",
                        "NONE = magazines go back into the inventory (TaCZ Magazines default)",
                        "EMPTY = only empty magazines are dropped",
                        "ALL = every reload drops the magazine, keeping any rounds left in it")
                .defineEnum("dropOnReload", DropPolicy.EMPTY);
        REAL_DROP_DELAY = common
                .comment("Ticks after the reload starts before the magazine leaves the gun.")
                .defineInRange("dropDelayTicks", 8, 0, 100);
        PICKUP_DELAY = common
                .comment("Ticks before a dropped magazine can be picked up.")
                .defineInRange("pickupDelayTicks", 30, 0, 1200);
        DESPAWN_TICKS = common
                .comment("Ticks before an untouched dropped magazine despawns (6000 = 5 minutes, like items).")
                .defineInRange("despawnTicks", 6000, 200, 72000);
        common.pop();
        COMMON_SPEC = common.build();

        ModConfigSpec.Builder client = new ModConfigSpec.Builder();
        client.comment("Spent casings ejected when firing (client-side debris).").push("casings");
        CASINGS_ENABLED = client.define("enabled", true);
        HIDE_TACZ_SHELLS = client
                .comment("Hide TaCZ's own fly-away shell effect so only the physical casings are shown.")
                .define("hideTaczShells", true);
        // The key is "lifetimeTicks" under the "casings" section; the magazine lifetime below
        // reuses that key name under "magazines", and the push keeps the two apart.
        CASING_LIFETIME = client.comment("Ticks a casing stays on the ground.")
                .defineInRange("lifetimeTicks", 600, 20, 72000);
        CASING_SCALE = client.comment("Size of casings relative to the gun's third-person scale.")
                .defineInRange("scale", 1.0, 0.1, 4.0);
        client.pop();

        client.comment("Magazines dropped on reload for guns not handled by TaCZ Magazines (client-side debris).").push("magazines");
        COSMETIC_MAGAZINE_DROP = client
                .comment("NONE, EMPTY (only empty reloads) or ALL.")
                .defineEnum("cosmeticDrop", DropPolicy.EMPTY);
        MAGAZINE_LIFETIME = client.comment("Ticks a cosmetic magazine stays on the ground.")
                .defineInRange("lifetimeTicks", 1200, 20, 72000);
        // DroppedMagazineRenderer.resolve also reads this value, so it sizes real magazine
        // entities as well as cosmetic ones.
        MAGAZINE_SCALE = client
                .comment("Size of dropped magazines relative to the gun's third-person scale (also used for real magazines).")
                .defineInRange("scale", 1.0, 0.1, 4.0);
        MAGAZINE_DROP_DELAY = client
                .comment("Ticks after the reload starts before the magazine falls.")
                .defineInRange("dropDelayTicks", 8, 0, 100);
        client.pop();

        client.push("debris");
        // A value of 0 is accepted, which leaves no room for simulated debris at all.
        MAX_DEBRIS = client.comment("Maximum simulated casings and magazines; the oldest resting ones are removed first.")
                .defineInRange("maxCount", 256, 0, 4096);
        RENDER_DISTANCE = client.comment("Blocks beyond which debris is not drawn.")
                .defineInRange("renderDistance", 48, 4, 256);
        IMPACT_SOUNDS = client
                .comment("Play a soft sound when casings and magazines hit the ground.")
                .define("impactSounds", true);
        client.pop();
        CLIENT_SPEC = client.build();
    }

    /**
     * The private constructor prevents instances; the class only holds static config handles.
     */
    private EjectConfig() {}
}
