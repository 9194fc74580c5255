// Stand-in for the Fabric loader and Fabric API: only what ArgusBot calls, for build, tests and example.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {}

    public static KeyMapping registerKeyBinding(KeyMapping mapping) {
        REGISTERED.add(mapping);
        return mapping;
    }

    /** The mappings registered since the game started. */
    public static List<KeyMapping> registered() {
        return REGISTERED;
    }
}
