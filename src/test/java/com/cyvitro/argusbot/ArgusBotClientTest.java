/*
 * Checks the client's wiring end to end on a world from TestWorld.fresh: the entrypoint and key
 * registration, menu changes that a later load reads back, the home key, the licence gate on
 * launch, how the planner picks a task from the modes and world type, and a hostile interrupting
 * Idle Mode with its HUD lines. Most steps go through key presses, menu button labels and ticks,
 * and the planner test also flips modes through ArgusBotClient.
 */
package com.cyvitro.argusbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitro.argusbot.config.ArgusBotConfig;
import com.cyvitro.argusbot.task.FightTask;
import com.cyvitro.argusbot.task.IdleTask;
import com.cyvitro.argusbot.task.SkyblockMinerTask;
import com.cyvitro.argusbot.task.SurvivalMinerTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.StandInLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class ArgusBotClientTest {
    @Test
    void loaderStartCreatesTheEntrypointAndRegistersKeysTickAndHud() throws Exception {
        Minecraft mc = TestWorld.fresh();
        List<ClientModInitializer> started = StandInLoader.startClient();
        assertInstanceOf(ArgusBotClient.class, started.get(0));
        assertEquals(List.of("key.argusbot.menu", "key.argusbot.launch", "key.argusbot.home"),
                KeyBindingHelper.registered().stream().map(KeyMapping::getName).toList());
        TestWorld.openMenu();
        assertInstanceOf(ArgusBotMenu.class, mc.gui.screen(), "the tick handler opens the menu");
        assertTrue(Files.readString(new File(TestWorld.GAME_DIR, "argusbot-debug.log").toPath()).contains("DEBUG startup"));
    }

    @Test
    void menuChangesAreSavedAndReadBackOnTheNextStart() {
        TestWorld.fresh();
        TestWorld.startClient();
        // The home key is pressed first so that Reset Home has a home to clear; the hasHome check
        // below depends on it.
        TestWorld.pressKey("key.argusbot.home");
        TestWorld.openMenu();
        TestWorld.press("Autofarming");
        TestWorld.press("Auto Sell");
        // One press moves World from AUTO to FORCE_SKYBLOCK, and the single + press is what the
        // 1300 below checks.
        TestWorld.press("World: AUTO");
        TestWorld.press("+");
        TestWorld.press("Reset Home");
        TestWorld.press("Done");
        assertEquals(null, Minecraft.getInstance().gui.screen());

        // Starting again on the same game directory and loading reads back what the menu saved, as
        // a fresh start would.
        Minecraft.start(TestWorld.GAME_DIR);
        ArgusBotConfig read = ArgusBotConfig.load();
        assertTrue(read.autoFarm);
        assertTrue(read.autoSell);
        assertFalse(read.idleMode);
        assertEquals(EnvironmentDetector.Override.FORCE_SKYBLOCK, read.environment);
        assertEquals(1300, read.idleMoveIntervalTicks);
        assertFalse(read.hasHome, "Reset Home clears the home that G set");
    }

    @Test
    void homeKeySavesThePlayersBlock() {
        Minecraft mc = TestWorld.fresh();
        TestWorld.startClient();
        // x 3.5 and z -2.5 fall in blocks 3 and -3, so the saved home is the block the player
        // stands in, not rounded coordinates.
        mc.player.setPos(3.5, 64, -2.5);
        TestWorld.pressKey("key.argusbot.home");
        Minecraft.start(TestWorld.GAME_DIR);
        ArgusBotConfig read = ArgusBotConfig.load();
        assertTrue(read.hasHome);
        assertEquals(List.of(3, 64, -3), List.of(read.homeX, read.homeY, read.homeZ));
    }

    @Test
    void launchIsRefusedWithoutAnEntitledLicence() {
        TestWorld.fresh();
        TestWorld.startClient();
        ArgusBotConfig config = ArgusBotConfig.load();
        // A mode is switched on first so that the refusal comes from the licence and not from
        // having no mode.
        ArgusBotClient.setIdleMode(config, true);
        TestWorld.pressKey("key.argusbot.launch");
        assertFalse(ArgusBotClient.isStarted());
        assertEquals("Set a licence key to start", ArgusBotClient.startHint(config));

        config.licenseKey = "ABCD-1234";
        // Binding a key to the machine id is not enough: with no accepted activation the launch is
        // still refused, and the hint changes.
        Licensing.get().bind(config.licenseKey, config.machineId());
        TestWorld.pressKey("key.argusbot.launch");
        assertFalse(ArgusBotClient.isStarted(), "a key without an accepted activation is not entitled");
        assertTrue(ArgusBotClient.startHint(config).startsWith("Waiting for an entitled licence"));
    }

    @Test
    void plannerRunsTheModesTaskAndTheMinerOfTheWorld() throws Exception {
        TestWorld.fresh();
        TestWorld.startClient();
        ArgusBotConfig config = ArgusBotConfig.load();
        // With every mode off, the first tick after launch ends the run.
        TestWorld.launchBehindLicence();
        TestWorld.ticks(1);
        assertFalse(ArgusBotClient.isStarted(), "with no mode on the bot stops");

        ArgusBotClient.setMineSkyblock(config, true);
        ArgusBotClient.setMineSurvival(config, true);
        ArgusBotClient.setIdleMode(config, true);
        TestWorld.launchBehindLicence();
        TestWorld.ticks(2);
        assertInstanceOf(SkyblockMinerTask.class, TestWorld.queue().currentTask(), "AUTO reads the floating floor as skyblock");

        // Two cycles move World from AUTO through SKYBLOCK to SURVIVAL; Mine: Skyblock stays on,
        // but the survival miner is picked.
        ArgusBotClient.cycleEnvironment(config);
        ArgusBotClient.cycleEnvironment(config);
        ArgusBotClient.setMineSkyblock(config, true);
        TestWorld.ticks(2);
        assertInstanceOf(SurvivalMinerTask.class, TestWorld.queue().currentTask(), "World SURVIVAL picks the survival miner");

        // With survival mining off, no miner fits a survival world, so the planner falls back to
        // Idle Mode.
        ArgusBotClient.setMineSurvival(config, false);
        TestWorld.ticks(2);
        assertInstanceOf(IdleTask.class, TestWorld.queue().currentTask(), "no miner for the world: Idle Mode");
    }

    @Test
    void aHostileNearInterruptsForAFightAndTheHudShowsIt() throws Exception {
        Minecraft mc = TestWorld.fresh();
        TestWorld.startClient();
        ArgusBotConfig config = ArgusBotConfig.load();
        // The debug log is switched on and saved before the client starts again, so the restarted
        // client shows the HUD's second, debug line.
        config.debugLog = true;
        config.save();
        TestWorld.startClient();
        ArgusBotClient.setIdleMode(config, true);
        ArgusBotClient.setFightMobs(config, true);
        TestWorld.launchBehindLicence();
        TestWorld.ticks(2);
        assertInstanceOf(IdleTask.class, TestWorld.queue().currentTask());

        // A zombie added mid-run makes the planner replace IdleTask with FightTask within two
        // ticks.
        Zombie zombie = new Zombie(mc.level);
        zombie.setPos(4.5, 64, 0.5);
        mc.level.addEntity(zombie);
        TestWorld.ticks(2);
        assertInstanceOf(FightTask.class, TestWorld.queue().currentTask());
        List<String> hud = mc.render().texts;
        assertTrue(hud.get(0).startsWith("ArgusBot Fight: chasing entity.minecraft.zombie"), hud.toString());
        assertTrue(hud.get(1).startsWith("target=" + zombie.getId()), "debug line while the debug log is on");
        // The log is flushed before the file is read so that the fight's start line is in it.
        DebugLogger.flush();
        assertTrue(Files.readString(new File(TestWorld.GAME_DIR, "argusbot-debug.log").toPath()).contains("FIGHT start at"));
        DebugLogger.setEnabled(false);
    }
}
