// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final double value;

    public AttributeInstance(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
