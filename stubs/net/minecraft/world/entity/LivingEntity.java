// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private float health;
    public boolean swinging;
    public int swingTime;

    protected LivingEntity(EntityType<?> type, Level level, float maxHealth) {
        super(type, level);
        setAttribute(Attributes.MAX_HEALTH, maxHealth);
        this.health = maxHealth;
    }

    protected void setAttribute(Attribute attribute, double value) {
        attributes.put(attribute, new AttributeInstance(value));
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, (float) getAttribute(Attributes.MAX_HEALTH).getValue()));
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
    }

    public ItemStack getMainHandItem() {
        // Always empty here, unlike Minecraft, which returns the item held in the main hand.
        return ItemStack.EMPTY;
    }
}
