// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob: it has a target and may have no AI. Mobs do not move on their own here. */
public abstract class Mob extends LivingEntity {
    private LivingEntity target;

    protected Mob(EntityType<?> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /**
     * Always false here; Minecraft reads the NoAI flag.
     */
    public boolean isNoAi() {
        return false;
    }
}
