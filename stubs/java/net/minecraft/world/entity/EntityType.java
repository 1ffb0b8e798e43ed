// Stand-in for Minecraft (not the real game): an entity type with its factory, size and tracking settings.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<LivingEntity> PLAYER =
            Builder.<LivingEntity>of(LivingEntity::new, MobCategory.MISC).sized(0.6f, 1.8f).build("player");
    /**
     * Built from LivingEntity here; the game's zombie type creates its own Zombie class.
     */
    public static final EntityType<LivingEntity> ZOMBIE =
            Builder.<LivingEntity>of(LivingEntity::new, MobCategory.MONSTER).sized(0.6f, 1.95f).build("zombie");

    private final EntityFactory<T> factory;
    private final String name;
    private final float width, height;
    private final int trackingRange;

    private EntityType(Builder<T> b, String name) {
        this.factory = b.factory;
        this.name = name;
        this.width = b.width;
        this.height = b.height;
        this.trackingRange = b.trackingRange;
    }

    public T create(Level level) { return factory.create(this, level); }

    public float width() { return width; }

    public float height() { return height; }

    public int clientTrackingRange() { return trackingRange; }

    @Override
    public String toString() { return name; }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6f, height = 1.8f;
        private int trackingRange = 5;

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            // The category is ignored here; the game's builder stores it in the type.
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) {
            this.trackingRange = chunks;
            return this;
        }

        /** The host sends no entity updates, so the interval is not kept. */
        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        /** The host has no summon command. */
        public Builder<T> noSummon() {
            return this;
        }

        public EntityType<T> build(String name) { return new EntityType<>(this, name); }
    }
}
