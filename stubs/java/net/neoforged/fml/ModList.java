// Stand-in for NeoForge (not the real loader): the set of loaded mod ids, filled by the host.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private static volatile Set<String> loaded = Collections.emptySet();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host-facing: replaces the set of loaded mod ids. */
    public static void setLoaded(Collection<String> modIds) {
        loaded = Collections.unmodifiableSet(new TreeSet<>(modIds));
    }
}
