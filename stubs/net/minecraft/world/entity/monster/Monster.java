// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class Monster extends Mob {
    protected Monster(EntityType<?> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}
