/*
 * Runs each job in a built test world and checks its visible effect over many ticks: idle walks
 * and pauses near home, Auto Eat biting at the hunger level and handing back the slot, fights that
 * close in and kill, the skyblock miner's refilled cell, its rest and step back onto ground, and
 * the survival miner's staircase and tunnel. Builders set up terrain and inventory before
 * launchWith goes through the menu and licence. Assertions read the player's position, food,
 * inventory and key states, and the HUD text that hud joins with '|'.
 */
package com.cyvitro.argusbot;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvitro.argusbot.config.ArgusBotConfig;
import com.cyvitro.argusbot.task.FightTask;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Each job started as the program starts it: client start, modes through the menu, launch, ticks. */
class BotJobsTest {
    /** Starts the client on the current game, switches the labelled toggles on in the menu and launches. */
    static void launchWith(String... labels) {
        // Labels are pressed in order, so pressing a World label and then the label it changes to
        // cycles the setting twice; Done closes the menu before launch.
        TestWorld.startClient();
        TestWorld.openMenu();
        for (String label : labels) TestWorld.press(label);
        TestWorld.press("Done");
        TestWorld.launchBehindLicence();
    }

    static String hud(Minecraft mc) {
        return String.join("|", mc.render().texts);
    }

    static Zombie zombieAt(Minecraft mc, double x, double z) {
        Zombie zombie = new Zombie(mc.level);
        // Zombies stand at y 64, the floor height these tests use.
        zombie.setPos(x, 64, z);
        mc.level.addEntity(zombie);
        return zombie;
    }

    @Test
    void idleModeWalksNearHomeEveryIntervalAndStandsBetween() {
        Minecraft mc = TestWorld.fresh();
        TestWorld.startClient();
        // Home is set at (4.5, 64, 4.5), and the player is moved 7 blocks away on both x and z
        // before launch.
        mc.player.setPos(4.5, 64, 4.5);
        TestWorld.pressKey("key.argusbot.home");
        mc.player.setPos(-2.5, 64, -2.5);
        TestWorld.openMenu();
        // Eleven presses of - bring the interval to 100 ticks, checked below, so 900 ticks leave
        // room for several cycles of walking and waiting.
        for (int i = 0; i < 11; i++) TestWorld.press("-");
        TestWorld.press("Idle Mode");
        TestWorld.press("Done");
        ArgusBotConfig config = ArgusBotConfig.load();
        assertEquals(100, config.idleMoveIntervalTicks);
        TestWorld.launchBehindLicence();

        // moved compares the position with the previous tick. A walk is counted when movement
        // starts after still ticks, and every walk after the first must follow at least a full
        // interval of standing. On the first still tick after a walk the player must be within
        // idleRadius plus half a block of home.
        int walks = 0, still = 0;
        double x = mc.player.getX(), z = mc.player.getZ();
        for (int t = 0; t < 900; t++) {
            TestWorld.ticks(1);
            boolean moved = mc.player.getX() != x || mc.player.getZ() != z;
            x = mc.player.getX();
            z = mc.player.getZ();
            if (moved && still > 0) {
                if (walks > 0) assertTrue(still >= config.idleMoveIntervalTicks, "walked again after standing " + still);
                walks++;
                still = 0;
            } else if (!moved) {
                if (walks > 0 && still == 0) {
                    assertTrue(Math.hypot(x - 4.5, z - 4.5) <= config.idleRadius + 0.5,
                            "stopped at " + x + "," + z + ", away from home");
                }
                still++;
            }
        }
        assertTrue(walks >= 4, "walks: " + walks);
    }

    @Test
    void autoEatEatsBreadFromTheHotbarAtTheHungerLevelAndHandsBackTheSlot() {
        Minecraft mc = TestWorld.fresh();
        mc.player.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
        mc.player.getInventory().setItem(5, new ItemStack(Items.BREAD, 3));
        // Food 14 equals eatBelowHunger, so a bite starts at once; bread restores 5, so one bread
        // takes food from 14 to 19 and leaves 2 of the 3.
        mc.player.getFoodData().setFoodLevel(14);
        launchWith("Idle Mode", "Auto Eat");
        assertEquals(14, ArgusBotConfig.load().eatBelowHunger);
        TestWorld.ticks(40);
        assertEquals(19, mc.player.getFoodData().getFoodLevel());
        assertEquals(2, mc.player.getInventory().getItem(5).getCount());
        // Slot 0 holds the sword and is selected before the bite; afterwards the selection returns
        // to it and use is released.
        assertEquals(0, mc.player.getInventory().getSelectedSlot(), "the sword slot is selected again");
        assertFalse(mc.options.keyUse.isDown());
        TestWorld.ticks(100);
        assertEquals(2, mc.player.getInventory().getItem(5).getCount(), "no bite above the hunger level");
    }

    @Test
    void autoEatDoesNotStartABiteInAFightWithAHostileWithinEatSafeRange() {
        Minecraft mc = TestWorld.fresh();
        mc.player.getInventory().setItem(5, new ItemStack(Items.BREAD, 3));
        mc.player.getFoodData().setFoodLevel(10);
        // The zombie stands 3 blocks off, inside the eat-safe range, so none of the 40 ticks may
        // show eating or use held.
        Zombie zombie = zombieAt(mc, 3.5, 0.5);
        launchWith("Fight Mobs", "Auto Eat");
        for (int t = 1; t <= 40; t++) {
            TestWorld.ticks(1);
            assertFalse(AutoEat.isEating() || mc.options.keyUse.isDown(), "eating at tick " + t + " with a zombie 3 blocks off");
        }
        zombie.discard();
        // With the zombie gone, 45 ticks allow one bread: 10 plus 5 makes 15, with one bread used.
        TestWorld.ticks(45);
        assertEquals(15, mc.player.getFoodData().getFoodLevel(), "with the area safe the fight lets Auto Eat eat");
        assertEquals(2, mc.player.getInventory().getItem(5).getCount());
    }

    @Test
    void stoppingTheBotMidBiteLetsGoOfUseAndHandsBackTheSlot() {
        Minecraft mc = TestWorld.fresh();
        mc.player.getInventory().setItem(5, new ItemStack(Items.BREAD, 3));
        mc.player.getFoodData().setFoodLevel(10);
        launchWith("Idle Mode", "Auto Eat");
        // Five ticks in, the bite has begun; pressing launch again stops the bot, and 100 more
        // ticks show the bite was dropped with no bread used.
        TestWorld.ticks(5);
        assertTrue(AutoEat.isEating());
        TestWorld.pressKey("key.argusbot.launch");
        assertFalse(ArgusBotClient.isStarted());
        TestWorld.ticks(100);
        assertFalse(mc.options.keyUse.isDown(), "use is still held after the stop");
        assertEquals(0, mc.player.getInventory().getSelectedSlot());
        assertEquals(3, mc.player.getInventory().getItem(5).getCount(), "breads eaten after the stop");
    }

    @Test
    void theFightsEatingBreakEatsToAFullBarThenFightsOn() {
        Minecraft mc = TestWorld.fresh();
        mc.player.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
        mc.player.getInventory().setItem(5, new ItemStack(Items.BREAD, 3));
        // Food 10 starts the fight's break, which eats on to 20, two breads from 10 (10+5+5), past
        // the 15 where Auto Eat alone would stop; two more ticks let the HUD leave the break.
        mc.player.getFoodData().setFoodLevel(10);
        zombieAt(mc, 0.5, 7.0); // near enough to fight, beyond the eat-safe range
        launchWith("Fight Mobs", "Auto Eat");
        for (int t = 0; t < 150 && mc.player.getFoodData().getFoodLevel() < 20; t++) TestWorld.ticks(1);
        assertEquals(20, mc.player.getFoodData().getFoodLevel(), "the break eats on past the hunger level");
        TestWorld.ticks(2);
        assertFalse(hud(mc).contains("breaking off to eat"), hud(mc));
    }

    @Test
    void fightMobsApproachesKillsTheZombieAndEndsAreaClear() throws Exception {
        Minecraft mc = TestWorld.fresh();
        mc.player.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
        Zombie zombie = zombieAt(mc, 0.5, 6.5);
        launchWith("Fight Mobs");
        double closest = Double.MAX_VALUE;
        // Runs until FightTask is the last finished task or 800 ticks pass; closest is sampled
        // only while the zombie lives, so it shows how near the player came before the kill.
        for (int t = 0; t < 800 && !(TestWorld.queue().lastFinished() instanceof FightTask); t++) {
            TestWorld.ticks(1);
            if (zombie.isAlive()) closest = Math.min(closest, mc.player.distanceTo(zombie));
        }
        assertEquals(0.0F, zombie.getHealth());
        assertTrue(closest < 3.5, "closed in to " + closest);
        assertInstanceOf(FightTask.class, TestWorld.queue().lastFinished(), "the fight ended");
        assertEquals("area clear", TestWorld.queue().lastFinished().statusLine());
    }

    /**
     * The cell the skyblock miner works, in front of the player at y 64.
     */
    static final BlockPos SKYBLOCK_CELL = new BlockPos(0, 64, 1);

    /** A dirt island in the void, stone in the cell in front of the player, an iron pickaxe in slot 0. */
    static Minecraft skyblockIsland() {
        Minecraft mc = TestWorld.fresh();
        // The whole y 63 layer is cleared first so that only the dirt island is left and AUTO sees
        // a void world.
        TestWorld.fill(-16, 63, -16, 16, 63, 16, Blocks.AIR);
        TestWorld.fill(-3, 63, -2, 3, 63, 3, Blocks.DIRT); // the island: two blocks behind the player, then void
        mc.level.setBlockAndUpdate(SKYBLOCK_CELL, Blocks.STONE.defaultBlockState());
        mc.player.getInventory().setItem(0, new ItemStack(Items.IRON_PICKAXE));
        return mc;
    }

    @Test
    void skyblockMinerMinesTheRefilledCellRestsAfterFiveMinutesAndStepsBackOnlyOntoGround() {
        Minecraft mc = skyblockIsland();
        BlockPos cell = SKYBLOCK_CELL;
        launchWith("Mine: Skyblock", "AFK Reposition"); // World AUTO: a void world

        // Each time the cell turns to air counts as one mining, and it is refilled with stone
        // after 10 ticks of air. 5900 ticks is just under five minutes (6000 ticks), so the miner
        // should still be MINING at the end.
        int mined = 0, airFor = 0;
        for (int t = 0; t < 5900; t++) {
            TestWorld.ticks(1);
            if (!mc.level.getBlockState(cell).isAir()) continue;
            if (airFor++ == 0) mined++;
            if (airFor == 10) {
                mc.level.setBlockAndUpdate(cell, Blocks.STONE.defaultBlockState());
                airFor = 0;
            }
        }
        assertTrue(mined >= 5, "cell mined " + mined + " times");
        assertTrue(hud(mc).startsWith("ArgusBot SkyblockMiner: MINING"), hud(mc));

        // Up to 150 more ticks reach the rest; with the cell refilled, for 100 ticks the player's
        // Y must stay 64, so the player never walks off the island, while moving back more than a
        // block along -z.
        for (int t = 0; t < 150 && !hud(mc).contains("RESTING"); t++) TestWorld.ticks(1);
        assertTrue(hud(mc).startsWith("ArgusBot SkyblockMiner: RESTING"), hud(mc));
        mc.level.setBlockAndUpdate(cell, Blocks.STONE.defaultBlockState());
        double startZ = mc.player.getZ();
        for (int t = 0; t < 100; t++) {
            TestWorld.ticks(1);
            assertEquals(64.0, mc.player.getY(), "stepped off the island at z=" + mc.player.getZ());
        }
        assertTrue(mc.player.getZ() < startZ - 1.0, "stepped back from " + startZ + " to " + mc.player.getZ());
        assertFalse(mc.level.getBlockState(cell).isAir(), "no mining while resting");
        // rested starts at 100 to count the ticks of the step back already spent resting; the HUD
        // must leave RESTING at exactly 1200 ticks, one minute.
        int rested = 100;
        for (; rested < 1300 && hud(mc).contains("RESTING"); rested++) TestWorld.ticks(1);
        assertEquals(60 * 20, rested, "rest ticks (SESSION_REST_TICKS)");
    }

    @Test
    void skyblockMinerGivesUpAnEmptyCellAndMinesABlockBesideIt() {
        Minecraft mc = skyblockIsland();
        BlockPos cell = SKYBLOCK_CELL;
        launchWith("Mine: Skyblock");
        // The cell is mined once and never refilled; 40 ticks later stone appears at (1,64,1),
        // beside it on +x, and must be mined within 400 ticks, which shows the miner moves on from
        // an empty cell.
        for (int t = 0; t < 200 && !mc.level.getBlockState(cell).isAir(); t++) TestWorld.ticks(1);
        assertTrue(mc.level.getBlockState(cell).isAir(), "cell mined");
        TestWorld.ticks(40);
        BlockPos beside = new BlockPos(1, 64, 1);
        mc.level.setBlockAndUpdate(beside, Blocks.STONE.defaultBlockState());
        TestWorld.ticks(400);
        assertTrue(mc.level.getBlockState(beside).isAir(), "the cell never refilled, yet the stone beside it still stands");
    }

    /** Solid rock with the player in a 1x2 pocket at y -56, facing +Z, an iron pickaxe in slot 0. */
    static Minecraft survivalPocket() {
        Minecraft mc = TestWorld.fresh();
        // Stone fills x -5 to 5, y -64 to -50 and z -5 to 20; then air at (0,-56,0) and (0,-55,0)
        // makes the two-high pocket for the player.
        TestWorld.fill(-5, -64, -5, 5, -50, 20, Blocks.STONE);
        TestWorld.fill(0, -56, 0, 0, -55, 0, Blocks.AIR);
        mc.player.setPos(0.5, -56, 0.5);
        mc.player.getInventory().setItem(0, new ItemStack(Items.IRON_PICKAXE));
        return mc;
    }

    @Test
    void autoEatEatsWhileTheSurvivalMinerWaitsThenTheMinerDigsOn() {
        Minecraft mc = survivalPocket();
        mc.player.getInventory().setItem(3, new ItemStack(Items.BREAD, 4));
        // World: AUTO and then World: SKYBLOCK cycle the setting twice from AUTO, leaving
        // FORCE_SURVIVAL.
        launchWith("Mine: Survival", "Auto Eat", "World: AUTO", "World: SKYBLOCK");
        // Waits until the miner holds forward, then drops food to exactly eatBelowHunger; while
        // eating during the next 45 ticks neither forward nor jump may be held, and one bread must
        // be used.
        for (int t = 0; t < 300 && !mc.options.keyUp.isDown(); t++) TestWorld.ticks(1);
        assertTrue(mc.options.keyUp.isDown(), "the miner walks");
        mc.player.getFoodData().setFoodLevel(ArgusBotConfig.load().eatBelowHunger);
        for (int t = 0; t < 45; t++) {
            TestWorld.ticks(1);
            if (AutoEat.isEating()) assertFalse(mc.options.keyUp.isDown() || mc.options.keyJump.isDown(), "walking while eating");
        }
        assertEquals(3, mc.player.getInventory().getItem(3).getCount(), "bread eaten");
        assertTrue(mc.player.getFoodData().getFoodLevel() > ArgusBotConfig.load().eatBelowHunger);
        assertEquals(0, mc.player.getInventory().getSelectedSlot(), "the pickaxe is back in hand");
        // The player's block must change within 200 more ticks, which shows digging resumed after
        // the meal.
        BlockPos before = mc.player.blockPosition();
        TestWorld.ticks(200);
        assertNotEquals(before, mc.player.blockPosition(), "the miner dug on; " + hud(mc));
    }

    @Test
    void survivalMinerDigsItsStaircaseDownToMinus59ThenTunnels() {
        Minecraft mc = survivalPocket();
        launchWith("Mine: Survival", "World: AUTO", "World: SKYBLOCK");
        assertEquals(EnvironmentDetector.Override.FORCE_SURVIVAL, ArgusBotConfig.load().environment);

        // Y may only fall or stay and never go below -59, so the staircase descends three blocks
        // from -56. The test passes once the player is at -59 and more than 3 blocks further along
        // +z than where that level was first reached.
        int lowest = -56;
        double zAtTarget = Double.NaN;
        for (int t = 0; t < 1500; t++) {
            TestWorld.ticks(1);
            int y = mc.player.blockPosition().getY();
            assertTrue(y <= lowest && y >= -59, "went back up or below -59: " + y);
            lowest = y;
            if (y == -59 && Double.isNaN(zAtTarget)) zAtTarget = mc.player.getZ();
            if (y == -59 && mc.player.getZ() > zAtTarget + 3) return;
        }
        fail("lowest Y " + lowest + ", z " + mc.player.getZ() + ", tunnel start z " + zAtTarget + "; " + hud(mc));
    }

    @Test
    void survivalMinerLeavesAnOreWithLavaBesideIt() {
        Minecraft mc = survivalPocket();
        // The player starts at -59 in a cleared two-high cell; iron ore at (1,-58,2), beside the
        // tunnel line, has lava at (2,-58,2) next to it. Tunnelling past z 5 with the ore still
        // standing shows the miner left it.
        TestWorld.fill(0, -59, 0, 0, -58, 0, Blocks.AIR);
        mc.player.setPos(0.5, -59, 0.5);
        BlockPos ore = new BlockPos(1, -58, 2);
        mc.level.setBlockAndUpdate(ore, Blocks.IRON_ORE.defaultBlockState());
        mc.level.setBlockAndUpdate(new BlockPos(2, -58, 2), Blocks.LAVA.defaultBlockState());
        launchWith("Mine: Survival", "World: AUTO", "World: SKYBLOCK");
        for (int t = 0; t < 600 && mc.player.getZ() < 5; t++) TestWorld.ticks(1);
        assertTrue(mc.player.getZ() >= 5, "tunnelled to z " + mc.player.getZ() + "; " + hud(mc));
        assertTrue(mc.level.getBlockState(ore).is(Blocks.IRON_ORE), "mined the ore beside the lava");
    }
}
