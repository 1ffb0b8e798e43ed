// Stand-in for NeoForge (not the real loader): the logical side an event or action belongs to.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT,
    SERVER
}
