// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.client;

import java.io.File;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

/** The client: one level, one local player, a game loop of {@link #tick} and a HUD pass of {@link #render}. */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Starts a new game in the directory, with an empty level and the local player at the origin. */
    public static Minecraft start(File gameDirectory) {
        instance = new Minecraft(gameDirectory);
        instance.level = new ClientLevel();
        instance.player = new LocalPlayer(instance.level);
        instance.gameMode = new MultiPlayerGameMode(instance);
        return instance;
    }

    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
        // Always 640 by 360, where the game uses the window's scaled size.
        if (screen != null) screen.init(this, 640, 360);
    }

    /** One game tick: the open screen, the player's movement, then the client-tick event. */
    public void tick() {
        if (gui.screen() != null) gui.screen().tick();
        if (player != null) player.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: the HUD, then the open screen; returns what was drawn. */
    public GuiGraphicsExtractor render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        HudRenderCallback.EVENT.invoker().onHudRender(graphics, 1.0F);
        if (gui.screen() != null) gui.screen().extractRenderState(graphics, 0, 0, 1.0F);
        return graphics;
    }
}
