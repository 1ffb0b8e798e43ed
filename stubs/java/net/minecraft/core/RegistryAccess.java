// Stand-in for Minecraft (not the real game): the registry lookup handed to item (de)serialisation;
// items are looked up by id in Item's own table.
package net.minecraft.core;

public class RegistryAccess {
    public static final RegistryAccess EMPTY = new RegistryAccess();
}
