// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(Level level) {
        super(EntityType.ZOMBIE, level, 20.0F);
        setAttribute(Attributes.ATTACK_DAMAGE, 3.0);
        setAttribute(Attributes.MOVEMENT_SPEED, 0.23);
    }
}
