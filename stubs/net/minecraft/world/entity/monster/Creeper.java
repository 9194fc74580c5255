// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;

    public Creeper(Level level) {
        super(EntityType.CREEPER, level, 20.0F);
        setAttribute(Attributes.MOVEMENT_SPEED, 0.25);
    }

    public int getSwellDir() {
        return swellDir;
    }

    public void setSwellDir(int swellDir) {
        this.swellDir = swellDir;
    }

    public boolean isPowered() {
        return false;
    }

    public boolean isIgnited() {
        return false;
    }
}
