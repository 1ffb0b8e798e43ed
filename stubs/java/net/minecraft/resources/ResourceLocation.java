// Stand-in for Minecraft (not the real game): a namespaced id "namespace:path".
package net.minecraft.resources;

public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** Parses "ns:path"; without a colon the namespace is "minecraft". */
    public static ResourceLocation parse(String text) {
        // No character check here; the game's parse throws on an invalid namespace or path.
        int i = text.indexOf(':');
        return i < 0 ? new ResourceLocation("minecraft", text)
                : new ResourceLocation(text.substring(0, i), text.substring(i + 1));
    }

    public String getPath() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
