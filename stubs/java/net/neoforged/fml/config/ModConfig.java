// Stand-in for NeoForge (not the real loader): only the config type enum used at registration.
package net.neoforged.fml.config;

public final class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }

    private ModConfig() {}
}
