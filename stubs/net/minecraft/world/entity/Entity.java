// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId;

    private final int id = ++nextId;
    private final UUID uuid = new UUID(0L, id);
    private final EntityType<?> type;
    private final Level level;
    private final RandomSource random = RandomSource.create(id);
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;
    /**
     * Starts true here; in Minecraft it starts false until movement sets it.
     */
    protected boolean onGround = true;
    protected boolean sprinting;
    public int tickCount;
    public float fallDistance;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public RandomSource getRandom() {
        return random;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public float getBbHeight() {
        return type.height();
    }

    public double getEyeY() {
        return y + type.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public AABB getBoundingBox() {
        double half = type.width() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.height(), z + half);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public boolean isSpectator() {
        return false;
    }

    /**
     * Always false here; Minecraft gives true while riding a vehicle.
     */
    public boolean isPassenger() {
        return false;
    }

    /**
     * Always false here; Minecraft reads the entity's invulnerable flag.
     */
    public boolean isInvulnerable() {
        return false;
    }

    public boolean isUnderWater() {
        return level.getBlockState(BlockPos.containing(x, getEyeY(), z)).is(Blocks.WATER);
    }

    /**
     * Checks only the block at the feet; Minecraft checks lava across the bounding box.
     */
    public boolean isInLava() {
        return level.getBlockState(blockPosition()).is(Blocks.LAVA);
    }

    /**
     * Burning here means standing in lava; Minecraft uses the remaining fire ticks.
     */
    public boolean isOnFire() {
        return isInLava();
    }
}
