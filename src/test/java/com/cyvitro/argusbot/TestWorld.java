package com.cyvitro.argusbot;

import static org.junit.jupiter.api.Assertions.fail;

import com.cyvitro.argusbot.task.TaskQueue;

import java.io.File;
import java.lang.reflect.Field;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.StandInLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/** Test helper: the game's part, on the Minecraft stand-in. */
public final class TestWorld {
    /** One game directory for the whole run, since the debug log keeps the first path it resolves. */
    public static final File GAME_DIR = new File("target/test-game");

    private TestWorld() {}

    /** A new game with a clean config: a stone floor at y 63 from -16 to 16, the player standing at (0.5, 64, 0.5). */
    public static Minecraft fresh() {
        File config = new File(GAME_DIR, "config/argusbot.json");
        // Removing the saved config keeps one test's settings out of the next; the result is
        // ignored since the file may not exist yet.
        config.delete();
        Minecraft mc = Minecraft.start(GAME_DIR);
        // The floor's top is at y 64, so the player set below stands on it rather than falling.
        fill(-16, 63, -16, 16, 63, 16, net.minecraft.world.level.block.Blocks.STONE);
        mc.player.setPos(0.5, 64, 0.5);
        // Static state from an earlier test is cleared here: auto-eat is stopped and the cached
        // environment is invalidated.
        AutoEat.stop(mc);
        EnvironmentDetector.invalidate();
        return mc;
    }

    /**
     * Bounds are inclusive on every axis and must run low to high; a reversed range places
     * nothing.
     */
    public static void fill(int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    Minecraft.getInstance().level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
                }
            }
        }
    }

    /** The loader's start: creates the client entrypoint named in fabric.mod.json and calls it. */
    public static void startClient() {
        try {
            StandInLoader.startClient();
        } catch (Exception e) {
            throw new AssertionError("client start failed", e);
        }
    }

    /** Starts the bot past the licence check, where tests begin. */
    public static void launchBehindLicence() {
        ArgusBotClient.start(Minecraft.getInstance());
    }

    /** The bot's task queue. */
    public static TaskQueue queue() {
        try {
            // QUEUE is private static, so it is read by reflection; renaming the field turns every
            // caller into an AssertionError.
            Field queue = ArgusBotClient.class.getDeclaredField("QUEUE");
            queue.setAccessible(true);
            return (TaskQueue) queue.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void openMenu() {
        pressKey("key.argusbot.menu");
    }

    /** The first visible button of the open screen whose label starts with the prefix. */
    public static Button button(String labelPrefix) {
        for (Object widget : Minecraft.getInstance().gui.screen().children()) {
            // A prefix match finds buttons whose label carries a changing value, such as "Licence:
            // ..."; hidden buttons are skipped and the first match in child order wins.
            if (widget instanceof Button b && b.visible && b.getMessage().getString().startsWith(labelPrefix)) return b;
        }
        // fail always throws; the return only satisfies the compiler.
        return fail("no button " + labelPrefix);
    }

    public static void press(String labelPrefix) {
        button(labelPrefix).onPress();
    }

    public static EditBox editBox() {
        for (Object widget : Minecraft.getInstance().gui.screen().children()) {
            if (widget instanceof EditBox box) return box;
        }
        return fail("no edit box");
    }

    /** Clicks the registered key mapping of that name and runs a tick. */
    public static void pressKey(String mappingName) {
        for (KeyMapping mapping : KeyBindingHelper.registered()) {
            if (mapping.getName().equals(mappingName)) {
                mapping.click();
                // The tick lets the client act on the click before the caller asserts.
                ticks(1);
                return;
            }
        }
        fail("no key " + mappingName);
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) Minecraft.getInstance().tick();
    }
}
