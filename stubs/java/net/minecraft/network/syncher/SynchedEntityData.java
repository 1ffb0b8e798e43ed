// Stand-in for Minecraft (not the real game): an entity's synced values, with dirty tracking for the tracker.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final DataItem<?>[] items;

    private SynchedEntityData(DataItem<?>[] items) { this.items = items; }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // Ids count from 0 per owner class and ignore superclasses; the game carries on from the
        // parent class's last id.
        int id = NEXT_ID.merge(owner, 1, Integer::sum) - 1;
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) { return (T) items[key.id()].value; }

    @SuppressWarnings("unchecked")
    public <T> void set(EntityDataAccessor<T> key, T value) {
        // Nothing is told of the change here; the game calls the entity's synced-data hook.
        DataItem<T> item = (DataItem<T>) items[key.id()];
        if (!Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
        }
    }

    public boolean isDirty() {
        for (DataItem<?> i : items) if (i.dirty) return true;
        return false;
    }

    /** Copies of the changed values, clearing their dirty flags (what the server sends). */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> i : items) {
            if (i.dirty) {
                out.add(i.pack());
                i.dirty = false;
            }
        }
        return out;
    }

    /** Applies values received from the server. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue v : values) {
            DataItem item = items[v.accessor().id()];
            // No entity update hook runs here, unlike in the game.
            item.value = v.accessor().serializer().copy(v.value());
        }
    }

    public record DataValue<T>(EntityDataAccessor<T> accessor, T value) {
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        DataValue<T> pack() { return new DataValue<>(accessor, accessor.serializer().copy(value)); }
    }

    public static class Builder {
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(Object owner) {}

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            while (items.size() <= key.id()) items.add(null);
            // The owner is ignored and undefined ids stay null; the game's builder throws on such
            // a gap.
            items.set(key.id(), new DataItem<>(key, value));
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(items.toArray(new DataItem<?>[0])); }
    }
}
