// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    public Creeper(Level level) {
        super(EntityType.CREEPER, level, 20.0F);
        setAttribute(Attributes.MOVEMENT_SPEED, 0.25);
    }

    /** Positive while fusing; creepers here never fuse on their own. */
    public int getSwellDir() {
        return -1;
    }

    /**
     * Always false here; Minecraft reads synced data flags.
     */
    public boolean isPowered() {
        return false;
    }

    public boolean isIgnited() {
        return false;
    }
}
