// Stand-in for NeoForge (not the real loader): the physical distribution the game runs as.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
