// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class Slot {
    public final Inventory container;
    private final int containerSlot;

    public Slot(Inventory container, int containerSlot) {
        this.container = container;
        this.containerSlot = containerSlot;
    }

    public int getContainerSlot() {
        return containerSlot;
    }
}
