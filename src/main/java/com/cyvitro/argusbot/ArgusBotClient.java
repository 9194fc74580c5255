/*
 * Client entrypoint that registers the menu, launch and home keys, an end-of-tick handler and a
 * HUD callback, and binds the saved licence key. Each tick the handler drains key clicks and ticks
 * licensing. While the bot is started, it keeps one static task queue going: a nearby hostile puts
 * a fight in front of the mode task, Auto Eat can hold the queue, and an empty queue is refilled
 * by plan based on the last finished task. The mode setters save the config and clear a running
 * queue, so the next tick plans again. All state is static, and onInitializeClient must run before
 * the first tick or HUD call because the key fields start out null.
 */
package com.cyvitro.argusbot;

import com.cyvitro.argusbot.config.ArgusBotConfig;
import com.cyvitro.argusbot.task.FarmTask;
import com.cyvitro.argusbot.task.FightTask;
import com.cyvitro.argusbot.task.HomeTask;
import com.cyvitro.argusbot.task.IdleTask;
import com.cyvitro.argusbot.task.SkyblockMinerTask;
import com.cyvitro.argusbot.task.SurvivalMinerTask;
import com.cyvitro.argusbot.task.Task;
import com.cyvitro.argusbot.task.TaskQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.monster.Monster;

/**
 * Client entrypoint and the bot's control: the keys, the per-tick planning over the
 * {@link TaskQueue}, and the HUD line.
 */
public final class ArgusBotClient implements ClientModInitializer {
    // GLFW key codes.
    private static final int KEY_G = 71;
    private static final int KEY_M = 77;
    private static final int KEY_N = 78;
    private static final String CATEGORY = "key.categories.argusbot";
    /** A hostile this close interrupts the running task for a fight. */
    private static final double HOSTILE_NEAR = 8.0;

    /**
     * One queue shared by the tick handler, the HUD and the mode setters.
     */
    private static final TaskQueue QUEUE = new TaskQueue();
    private static KeyMapping menuKey;
    private static KeyMapping launchKey;
    private static KeyMapping homeKey;
    /**
     * True only between start and stop; it gates planning, queue ticks and the HUD.
     */
    private static boolean started;

    @Override
    public void onInitializeClient() {
        ArgusBotConfig config = ArgusBotConfig.load();
        DebugLogger.setEnabled(config.debugLog);
        DebugLogger.startup();
        // Flushes the debug log when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(DebugLogger::flush));
        started = false;
        // Starts stopped with an empty queue, even if the class already ran in this JVM.
        QUEUE.discard();
        menuKey = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.argusbot.menu", KEY_M, CATEGORY));
        launchKey = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.argusbot.launch", KEY_N, CATEGORY));
        homeKey = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.argusbot.home", KEY_G, CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(ArgusBotClient::onTick);
        HudRenderCallback.EVENT.register(ArgusBotClient::renderHud);
        // A blank key binds with a null machine id, so no id is generated and saved until there is
        // a key.
        Licensing.get().bind(config.licenseKey, config.licenseKey.isBlank() ? null : config.machineId());
    }

    private static void onTick(Minecraft mc) {
        // Every call returns the same shared object for the same game, so menu changes show up on
        // the next tick.
        ArgusBotConfig config = ArgusBotConfig.load();
        while (menuKey.consumeClick()) ArgusBotMenu.open(mc);
        while (homeKey.consumeClick()) setHome(mc, config);
        // Launch toggles the bot. Two clicks drained in one tick start and then stop it again, and
        // each click while not entitled only logs a refusal.
        while (launchKey.consumeClick()) {
            if (started) stop(mc, "launch key");
            else if (!Licensing.get().isEntitled()) DebugLogger.log("LAUNCH refused: " + startHint(config));
            else start(mc);
        }
        // Licensing ticks even while stopped, so approval polling and token refresh carry on.
        Licensing.get().tick();
        if (!started || mc.player == null || mc.level == null) return;

        FightTask fight = QUEUE.currentTask() instanceof FightTask f ? f : null;
        // The mode task is built before clear and queued after the fight, so the mode resumes when
        // the fight ends. When the only mode is fighting, it is not queued a second time.
        if (config.fightMobs && fight == null && hostileNear(mc)) {
            Task mode = modeTask(mc, config);
            QUEUE.clear(mc);
            fight = new FightTask(config);
            QUEUE.enqueue(fight);
            if (mode != null && !(mode instanceof FightTask)) QUEUE.enqueue(mode);
        }
        // Auto Eat is given the fight so it can wait for the fight's safe moment. With Auto Eat
        // off, stop releases any bite in progress.
        if (config.autoEat) AutoEat.tick(mc, config, fight);
        else AutoEat.stop(mc);
        // Planning runs only on an empty queue, so a queued follow-up task runs before plan is
        // consulted again.
        if (QUEUE.isIdle()) plan(mc, config);
        // Outside a fight the task waits while Auto Eat eats; a fight has its own eating break.
        if (started && (fight != null || !AutoEat.isEating())) QUEUE.tick(mc);
    }

    /** Starts the bot; the caller has already checked the licence. */
    static void start(Minecraft mc) {
        started = true;
        // An empty queue makes the first started tick call plan.
        QUEUE.discard();
        DebugLogger.log("LAUNCH started");
    }

    private static void stop(Minecraft mc, String reason) {
        started = false;
        // Stopping also ends eating, so the use key and the selected slot are handed back.
        QUEUE.clear(mc);
        AutoEat.stop(mc);
        DebugLogger.log("LAUNCH stopped: " + reason);
    }

    /** Queues what comes next once the queue has run dry. */
    private static void plan(Minecraft mc, ArgusBotConfig config) {
        // Example: a farm that finished on its own, with returnHome on and a home set, queues a
        // HomeTask and, if idle mode is on, an IdleTask after it. With neither queued, the bot
        // stops.
        Task last = QUEUE.lastFinished();
        if (last instanceof FarmTask farm) {
            if (farm.finishedOnItsOwn()) {
                if (config.returnHome && config.hasHome) {
                    QUEUE.enqueue(new HomeTask(new BlockPos(config.homeX, config.homeY, config.homeZ),
                            mc.player.getInventory().getSelectedSlot()));
                }
                if (config.idleMode) QUEUE.enqueue(new IdleTask());
            }
            if (QUEUE.isIdle()) stop(mc, "farming ended");
            return;
        }
        // This is reached only when no IdleTask followed the home walk, because plan runs only on
        // an empty queue.
        if (last instanceof HomeTask) {
            stop(mc, "home walk ended");
            return;
        }
        Task mode = modeTask(mc, config);
        if (mode == null) {
            stop(mc, "no mode on");
            return;
        }
        // Other finished tasks, such as a fight or a miner, are followed by a fresh task of the
        // current mode.
        QUEUE.enqueue(mode);
    }

    /** The task of the selected mode, or null when no mode is on. */
    private static Task modeTask(Minecraft mc, ArgusBotConfig config) {
        // Priority order is farm, Skyblock miner, survival miner, idle, fight. A miner needs both
        // its flag and a matching resolved environment: with mineSkyblock on but the world
        // resolved as SURVIVAL, the choice falls through to the later modes.
        if (config.autoFarm) return new FarmTask();
        EnvironmentDetector.Environment world = EnvironmentDetector.resolve(mc, config.environment);
        if (config.mineSkyblock && world == EnvironmentDetector.Environment.SKYBLOCK) return new SkyblockMinerTask(config);
        if (config.mineSurvival && world == EnvironmentDetector.Environment.SURVIVAL) return new SurvivalMinerTask(config);
        if (config.idleMode) return new IdleTask();
        if (config.fightMobs) return new FightTask(config);
        return null;
    }

    private static boolean hostileNear(Minecraft mc) {
        // The inflated box is a coarse filter whose corners reach further than 8 blocks, about
        // 11.3 blocks at a corner. The distance test then keeps only living monsters truly within
        // 8.
        return !mc.level.getEntities(mc.player, mc.player.getBoundingBox().inflate(HOSTILE_NEAR),
                e -> e instanceof Monster m && m.isAlive() && mc.player.distanceTo(m) <= HOSTILE_NEAR).isEmpty();
    }

    private static void setHome(Minecraft mc, ArgusBotConfig config) {
        if (mc.player == null) return;
        // blockPosition floors the coordinates, so (0.5, 64, 0.5) is saved as (0, 64, 0).
        BlockPos pos = mc.player.blockPosition();
        config.hasHome = true;
        config.homeX = pos.getX();
        config.homeY = pos.getY();
        config.homeZ = pos.getZ();
        // Saving keeps the home across restarts.
        config.save();
        DebugLogger.log("HOME set to " + pos.toShortString());
    }

    private static void renderHud(GuiGraphicsExtractor graphics, float tickDelta) {
        Task task = QUEUE.currentTask();
        if (!started || task == null) return;
        Minecraft mc = Minecraft.getInstance();
        String status = task.statusLine();
        // The status line is drawn in white at (4, 4), and the debug line goes 10 pixels below it
        // in grey.
        graphics.text(mc.gui.hud.getFont(), Component.literal("ArgusBot " + task.name()
                + (status.isEmpty() ? "" : ": " + status)), 4, 4, 0xFFFFFFFF);
        if (DebugLogger.isEnabled() && !task.debugLine().isEmpty()) {
            graphics.text(mc.gui.hud.getFont(), Component.literal(task.debugLine()), 4, 14, 0xFFB0B0B0);
        }
    }

    public static void setAutoFarm(ArgusBotConfig config, boolean value) {
        config.autoFarm = value;
        modeChanged(config);
    }

    public static void setIdleMode(ArgusBotConfig config, boolean value) {
        config.idleMode = value;
        modeChanged(config);
    }

    public static void setFightMobs(ArgusBotConfig config, boolean value) {
        config.fightMobs = value;
        modeChanged(config);
    }

    public static void setMineSkyblock(ArgusBotConfig config, boolean value) {
        config.mineSkyblock = value;
        modeChanged(config);
    }

    public static void setMineSurvival(ArgusBotConfig config, boolean value) {
        config.mineSurvival = value;
        modeChanged(config);
    }

    /** Saves, and makes a running bot plan again from the new modes. */
    private static void modeChanged(ArgusBotConfig config) {
        config.save();
        // Clearing a running queue makes the next tick plan from the new modes; a stopped bot is
        // left alone.
        if (started) QUEUE.clear(Minecraft.getInstance());
    }

    public static void cycleEnvironment(ArgusBotConfig config) {
        config.environment = config.environment.next();
        config.save();
        // Drops the detector's cached result so the next modeTask resolves with the new override.
        EnvironmentDetector.invalidate();
    }

    /** What the launch key is waiting for, or what runs. */
    public static String startHint(ArgusBotConfig config) {
        // Checks run in order: key, entitlement, running state, modes. Example: key set, entitled,
        // stopped and every mode off gives "Turn on a mode to start". start itself needs no mode,
        // though; the first tick then stops the bot with "no mode on".
        if (config.licenseKey.isBlank()) return "Set a licence key to start";
        if (!Licensing.get().isEntitled()) return "Waiting for an entitled licence (" + Licensing.get().statusLabel() + ")";
        if (started) {
            Task task = QUEUE.currentTask();
            return "Running: " + (task == null ? "planning" : task.name());
        }
        if (!config.autoFarm && !config.idleMode && !config.fightMobs && !config.mineSkyblock && !config.mineSurvival) {
            return "Turn on a mode to start";
        }
        return "Press the launch key to start";
    }

    public static boolean isStarted() {
        return started;
    }

    /** True while a survival miner runs and is breaking a block. */
    public static boolean isSurvivalMining() {
        return started && QUEUE.currentTask() instanceof SurvivalMinerTask miner && miner.isMining();
    }
}
