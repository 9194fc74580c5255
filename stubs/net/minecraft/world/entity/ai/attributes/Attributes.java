// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("max_health");
    public static final Attribute ATTACK_DAMAGE = new Attribute("attack_damage");
    public static final Attribute MOVEMENT_SPEED = new Attribute("movement_speed");

    private Attributes() {}
}
