// Stand-in for Minecraft's namespaced identifier ("namespace:path").
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
    }

    /** A missing namespace is "minecraft", so "x" and "minecraft:x" are the same identifier. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        // ":x" throws here; the game reads it as minecraft:x.
        return colon < 0 ? new Identifier("minecraft", text)
            : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
