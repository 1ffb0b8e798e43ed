// Stand-in for Minecraft (not the real game): a player with an inventory and abilities.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    public int pickedUp;

    public Player(Level level) { super(EntityType.PLAYER, level); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    /** Counts items taken from an entity lying in the world (the pickup animation in the game). */
    public void take(Entity entity, int amount) { pickedUp += amount; }

    @Override
    public float getEyeHeight() { return 1.62f; }
}
