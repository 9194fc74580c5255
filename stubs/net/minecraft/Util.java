// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() {
        return PLATFORM;
    }

    /** The desktop: a browser opened by the mod is only recorded. */
    public static final class OS {
        public final List<String> opened = new ArrayList<>();

        public void openUri(String uri) {
            opened.add(uri);
        }
    }
}
