/*
 * Runs the farm jobs the way a player would. Each test builds the stone floor, places farmland
 * crops, sets home with the home key, toggles options in the menu, launches past the licence and
 * ticks until the bot stops by itself. runUntilStopped collects every HUD line drawn and notes any
 * sprint that happens while a farm line is showing. The tests cover harvesting and replanting,
 * walking home around a wall and over a ridge, and how a full inventory is handled with Auto Sell
 * on and off.
 */
package com.cyvitro.argusbot.task.farm;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvitro.argusbot.ArgusBotClient;
import com.cyvitro.argusbot.TestWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Autofarming and Return Home, run as the program runs them: menu, launch, ticks. */
class FarmJobsTest {
    /**
     * Holds every HUD line from every tick of the run, so assertions can look for a task that
     * showed only briefly.
     */
    private final List<String> hud = new ArrayList<>();
    private boolean sprintedWhileFarming;

    private static Minecraft game() {
        Minecraft mc = TestWorld.fresh();
        TestWorld.startClient();
        return mc;
    }

    /**
     * Each named button is pressed once, which flips its setting, so pressing the same name in a
     * later call turns it back.
     */
    private static void menu(String... toggles) {
        TestWorld.openMenu();
        for (String t : toggles) TestWorld.press(t);
        TestWorld.press("Done");
    }

    /**
     * Turns the floor block under the crop into farmland, then sets the crop at y 64 to the given
     * age.
     */
    private static BlockPos crop(int x, int z, Block block, int age) {
        BlockPos pos = new BlockPos(x, 64, z);
        TestWorld.fill(x, 63, z, x, 63, z, Blocks.FARMLAND);
        Minecraft.getInstance().level.setBlockAndUpdate(pos, block.defaultBlockState()
            .setValue(block.ageProperty(), age));
        return pos;
    }

    private static BlockState at(BlockPos pos) {
        return Minecraft.getInstance().level.getBlockState(pos);
    }

    private static void assertCrop(BlockPos pos, Block block, int age) {
        assertTrue(at(pos).is(block), pos + " holds " + at(pos).getBlock().id());
        assertEquals(age, at(pos).getValue(block.ageProperty()), "age at " + pos);
    }

    private static int count(Item item) {
        int n = 0;
        // Counts the 36 main inventory slots, hotbar included.
        for (int i = 0; i < 36; i++) {
            ItemStack s = Minecraft.getInstance().player.getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** Ticks until the bot stops, recording the HUD line. */
    private void runUntilStopped(int maxTicks) {
        for (int i = 0; i < maxTicks && ArgusBotClient.isStarted(); i++) {
            TestWorld.ticks(1);
            List<String> now = Minecraft.getInstance().render().texts;
            hud.addAll(now);
            // A sprint counts only while a farm HUD line is showing, so sprinting during other
            // tasks is ignored.
            if (now.toString().contains("ArgusBot Farm") && Minecraft.getInstance().player.isSprinting()) sprintedWhileFarming = true;
        }
        // Fails with the last HUD line when the bot is still running after maxTicks.
        assertFalse(ArgusBotClient.isStarted(), "bot still running; HUD " + (hud.isEmpty() ? "" : hud.get(hud.size() - 1)));
    }

    @Test
    void autofarmingHarvestsRipeCropsReplantsAndStops() {
        game();
        // Pressed with the player at (0.5, 64, 0.5), so home is block (0, 64, 0).
        TestWorld.pressKey("key.argusbot.home");
        // Wheat is ripe at age 7 and beetroot at age 3; the wheat at ages 6 and 2 is unripe and
        // must be left as it is.
        BlockPos[] ripeWheat = { crop(3, -1, Blocks.WHEAT, 7), crop(5, 0, Blocks.WHEAT, 7), crop(7, 1, Blocks.WHEAT, 7) };
        BlockPos ripeBeet = crop(7, -1, Blocks.BEETROOTS, 3);
        BlockPos wheat6 = crop(4, 1, Blocks.WHEAT, 6);
        BlockPos wheat2 = crop(6, 0, Blocks.WHEAT, 2);
        menu("Autofarming", "Sprint");
        TestWorld.launchBehindLicence();
        runUntilStopped(1500);

        for (BlockPos p : ripeWheat) assertCrop(p, Blocks.WHEAT, 0);
        assertCrop(ripeBeet, Blocks.BEETROOTS, 0);
        assertCrop(wheat6, Blocks.WHEAT, 6);
        assertCrop(wheat2, Blocks.WHEAT, 2);
        // One item per ripe crop, and no seeds left over means every seed dropped was planted
        // again.
        assertEquals(3, count(Items.WHEAT));
        assertEquals(1, count(Items.named("beetroot")));
        assertEquals(0, count(Items.WHEAT_SEEDS), "every seed harvested went back in the ground");
        assertTrue(hud.stream().anyMatch(t -> t.startsWith("ArgusBot Farm")), "HUD " + hud);
        assertTrue(sprintedWhileFarming, "Sprint is on");
        assertFalse(hud.stream().anyMatch(t -> t.contains("HOME")), "Return Home is off");
    }

    @Test
    void returnHomeWalksAroundTheWallAfterTheFarmIsExhausted() {
        Minecraft mc = game();
        TestWorld.pressKey("key.argusbot.home");
        BlockPos home = new BlockPos(0, 64, 0);
        // A two-high wall at x = 3 from z -3 to 3 stands between the player at x 5.5 and home, so
        // the way back has to go around one of its ends.
        TestWorld.fill(3, 64, -3, 3, 65, 3, Blocks.STONE);
        BlockPos[] ripe = { crop(6, -1, Blocks.WHEAT, 7), crop(8, 1, Blocks.WHEAT, 7) };
        // Unripe age-4 wheat stays in the farm, so the bot heads home once the two ripe crops are
        // harvested.
        crop(7, 0, Blocks.WHEAT, 4);
        mc.player.setPos(5.5, 64, 0.5);
        menu("Autofarming", "Return Home");
        TestWorld.launchBehindLicence();
        runUntilStopped(1500);

        for (BlockPos p : ripe) assertCrop(p, Blocks.WHEAT, 0);
        assertTrue(hud.stream().anyMatch(t -> t.startsWith("ArgusBot HOME")), "no HomeTask ran: " + hud);
        BlockPos at = mc.player.blockPosition();
        // The player must end within 2 blocks of home horizontally and within 1 block vertically.
        assertTrue(Math.abs(at.getX() - home.getX()) <= 2 && Math.abs(at.getZ() - home.getZ()) <= 2
            && Math.abs(at.getY() - home.getY()) <= 1, "ended at " + at);
        assertFalse(mc.options.keyUp.isDown() || mc.options.keyJump.isDown(), "keys left held");
    }

    @Test
    void returnHomeClimbsARidgeAndLetsGoOfJump() {
        Minecraft mc = game();
        TestWorld.pressKey("key.argusbot.home");
        // A one-high ridge covers x 3 to 5 across the whole floor, so the only way home is up onto
        // y 65 and back down.
        TestWorld.fill(3, 64, -16, 5, 64, 16, Blocks.STONE);
        crop(8, 0, Blocks.WHEAT, 7);
        mc.player.setPos(7.5, 64, 0.5);
        menu("Autofarming", "Return Home");
        TestWorld.launchBehindLicence();
        boolean onRidge = false;
        for (int i = 0; i < 1500 && ArgusBotClient.isStarted(); i++) {
            TestWorld.ticks(1);
            // Standing on top of the ridge means y is exactly 65; jump must already be released
            // there.
            if (mc.player.onGround() && mc.player.getY() == 65) {
                onRidge = true;
                assertFalse(mc.options.keyJump.isDown(), "jump held on the ridge at x=" + mc.player.getX());
            }
        }
        assertTrue(onRidge, "never stood on the ridge");
        // x below 3 means the player is past the ridge, on the home side.
        assertTrue(mc.player.getX() < 3, "did not get over the ridge: " + mc.player.blockPosition());
    }

    @Test
    void fullInventorySellsWithAutoSellElseStopsNotExhausted() {
        Minecraft mc = game();
        TestWorld.pressKey("key.argusbot.home");
        mc.player.setPos(6.5, 64, 0.5);
        BlockPos wheat = crop(7, 1, Blocks.WHEAT, 7);
        // All 36 slots are filled with full stacks, so nothing harvested would fit.
        for (int i = 0; i < 36; i++) mc.player.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        menu("Autofarming", "Auto Sell", "Return Home");
        TestWorld.launchBehindLicence();
        TestWorld.ticks(5);
        // Within five ticks the full inventory sends one "sell all", and the farm keeps running.
        assertEquals(List.of("sell all"), mc.player.connection.sentCommands);
        assertTrue(ArgusBotClient.isStarted(), "selling keeps the farm running");

        // A second press turns Auto Sell off, so the inventory stays full with no way to empty it.
        menu("Auto Sell");
        runUntilStopped(300);
        assertEquals(1, mc.player.connection.sentCommands.size(), "no sell without Auto Sell");
        assertCrop(wheat, Blocks.WHEAT, 7);
        // The player has not moved from (6, 64, 0) and the ripe wheat is untouched.
        assertEquals(new BlockPos(6, 64, 0), mc.player.blockPosition(), "a full inventory is not an exhausted farm: no walk home");
        assertFalse(hud.stream().anyMatch(t -> t.contains("HOME")));
    }
}
