// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** A key press, as the keyboard would make it. */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
