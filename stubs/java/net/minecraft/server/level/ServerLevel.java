// Stand-in for Minecraft (not the real game): the server level; new entities are reported to a tracker.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private Consumer<Entity> tracker = e -> {};

    public ServerLevel() { super(false); }

    public void setTracker(Consumer<Entity> tracker) { this.tracker = tracker; }

    public boolean addFreshEntity(Entity entity) {
        addEntity(entity);
        tracker.accept(entity);
        return true;
    }
}
