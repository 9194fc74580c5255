package com.cyvitro.argusbot.config;

import com.cyvitro.argusbot.DebugLogger;
import com.cyvitro.argusbot.EnvironmentDetector;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * ArgusBot settings, kept as JSON in {@code <gameDirectory>/config/argusbot.json}. One shared
 * instance per game: read on first use, defaults when the file is absent, written by {@link #save}.
 */
public final class ArgusBotConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static ArgusBotConfig shared;
    private static Minecraft sharedFor;

    public boolean autoFarm;
    public boolean idleMode;
    public boolean fightMobs;
    public boolean mineSkyblock;
    public boolean mineSurvival;
    public boolean mineAfkReposition;
    public boolean autoSell;
    public boolean autoEat;
    public boolean returnHome;
    public boolean sprintWhileHarvesting;
    public EnvironmentDetector.Override environment = EnvironmentDetector.Override.AUTO;
    public int idleMoveIntervalTicks = 1200;
    public int idleRadius = 5;
    public int eatBelowHunger = 14;
    public String licenseKey = "";
    /** Licence server base URL; empty means no licence request is made. */
    public String licenseServerUrl = "";
    /** Writes argusbot-debug.log when on. */
    public boolean debugLog;
    public boolean hasHome;
    public int homeX;
    public int homeY;
    public int homeZ;
    public List<String> pickupAllowlist = new ArrayList<>();
    private String machineId = "";

    /** The shared settings of the running game, read from disk the first time they are asked for. */
    public static synchronized ArgusBotConfig load() {
        Minecraft game = Minecraft.getInstance();
        // The instance is re-read when the game instance changes, so settings follow that game's
        // directory.
        if (shared == null || sharedFor != game) {
            shared = read(file());
            sharedFor = game;
        }
        return shared;
    }

    private static File file() {
        Minecraft game = Minecraft.getInstance();
        // Without a game the file lies under the working directory.
        File dir = game == null ? new File(".") : game.gameDirectory;
        return new File(new File(dir, "config"), "argusbot.json");
    }

    private static ArgusBotConfig read(File file) {
        // A missing file gives defaults without writing one; only save creates it.
        if (!file.isFile()) return new ArgusBotConfig();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            ArgusBotConfig loaded = GSON.fromJson(in, ArgusBotConfig.class);
            // Gson yields null for an empty file. Fields absent from the file keep their initial
            // values, as Gson builds through the no-argument constructor.
            return loaded == null ? new ArgusBotConfig() : loaded;
        } catch (Exception e) {
            DebugLogger.log("CONFIG unreadable " + file + " (" + e.getClass().getSimpleName() + "); using defaults");
            return new ArgusBotConfig();
        }
    }

    public synchronized void save() {
        File file = file();
        try {
            Files.createDirectories(file.getParentFile().toPath());
            try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                // Gson also writes the private machine id, which is how the id persists.
                GSON.toJson(this, out);
            }
        } catch (Exception e) {
            // A failed save is only logged; the settings stay in memory.
            DebugLogger.log("CONFIG save failed " + file + " (" + e.getClass().getSimpleName() + ")");
        }
    }

    /** A random id for this installation, made once and saved. */
    public synchronized String machineId() {
        // The null check covers a file holding "machineId": null.
        if (machineId == null || machineId.isBlank()) {
            machineId = UUID.randomUUID().toString();
            save();
        }
        return machineId;
    }
}
