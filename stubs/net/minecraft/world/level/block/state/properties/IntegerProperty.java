// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.level.block.state.properties;

public record IntegerProperty(String name, int min, int max) {
}
