// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyUse = new KeyMapping("key.use", 1, "key.categories.gameplay");
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
