// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** The player's own menu: slots 0-8 craft and armour (not kept here), 9-35 the inventory, 36-44 the hotbar. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        for (int i = 0; i < 9; i++) slots.add(new Slot(null, i));
        for (int i = 9; i < 36; i++) slots.add(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) slots.add(new Slot(inventory, i));
    }
}
