// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.core;

public enum Direction {
    DOWN("down", 0, -1, 0), UP("up", 0, 1, 0),
    NORTH("north", 0, 0, -1), SOUTH("south", 0, 0, 1),
    WEST("west", -1, 0, 0), EAST("east", 1, 0, 0);

    /** Horizontal directions by yaw quarter: yaw 0 faces south (+Z), 90 west, 180 north, 270 east. */
    private static final Direction[] BY_YAW = { SOUTH, WEST, NORTH, EAST };

    private final String name;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(String name, int stepX, int stepY, int stepZ) {
        this.name = name;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public static Direction fromYRot(double yaw) {
        return BY_YAW[(int) Math.floor(yaw / 90.0 + 0.5) & 3];
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public String getName() {
        return name;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }
}
