// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity;

public record EntityType<T extends Entity>(String name, float width, float height, float eyeHeight) {
    public static final EntityType<Entity> PLAYER = new EntityType<>("player", 0.6F, 1.8F, 1.62F);
    public static final EntityType<Entity> ZOMBIE = new EntityType<>("zombie", 0.6F, 1.95F, 1.74F);
    public static final EntityType<Entity> CREEPER = new EntityType<>("creeper", 0.6F, 1.7F, 1.445F);
    public static final EntityType<Entity> ITEM = new EntityType<>("item", 0.25F, 0.25F, 0.2125F);

    @Override
    public String toString() {
        return "entity.minecraft." + name;
    }
}
