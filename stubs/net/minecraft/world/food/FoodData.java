// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void eat(int nutrition, float saturation) {
        foodLevel = Math.min(20, foodLevel + nutrition);
        saturationLevel = Math.min(foodLevel, saturationLevel + saturation);
    }
}
