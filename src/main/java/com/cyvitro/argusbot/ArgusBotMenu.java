package com.cyvitro.argusbot;

import com.cyvitro.argusbot.config.ArgusBotConfig;
import com.cyvitro.argusbot.license.DiscordAuth;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** In-game settings menu. Buttons call {@link ArgusBotClient} setters directly. */
public final class ArgusBotMenu extends Screen {
    // Target metrics when everything fits comfortably. Tightened below when the
    // window is short.
    private static final int ROW_H = 24;
    private static final int TITLE_Y = 14;
    private static final int LINE_H = 11;
    private static final int START_Y = 64;
    private static final int BTN_W = 120;
    private static final int X = 14;
    private static final int COL_W = 200;
    // Height reserved for the "Done" button.
    private static final int DONE_BTN_H = 20;

    // Toggle rows split across two columns.
    private static final int ROWS_PER_COL = 6;
    // Rows of the one-column layout: eleven toggle rows and the five rows below them.
    private static final int TOTAL_ROWS = 16;

    // Per-frame metrics, recomputed in init() to fit the current window.
    private int rowH, btnH;
    // The menu supports both a wide 2-column and a compact 1-column
    // arrangement; pick the one that fits the window.
    private static final int MENU_WIDTH = 400; // 2 columns
    private static final int SINGLE_COL_WIDTH = 240;   // 1 column
    private int screenWidth;
    private boolean twoColumn;

    private void chooseDensity(int toggleRows) {
        int[] rows = { 24, 20, 17 };
        int[] btns = { 20, 17, 14 };
        // Reserve room below the rows for Done.
        int heightAvailable = height - TITLE_Y;
        for (int i = 0; i < rows.length; i++) {
            int bottom = START_Y + toggleRows * rows[i] + DONE_BTN_H + 10;
            if (bottom <= heightAvailable) { rowH = rows[i]; btnH = btns[i]; return; }
        }
        rowH = rows[rows.length - 1]; btnH = btns[btns.length - 1];
    }

    /** X of the given column (0 = left, 1 = right) for the current width. */
    private int colX(int col) { return twoColumn ? centredX() + col * COL_W : centredX(); }

    /** Horizontal placement: the menu block is centred in both modes. */
    private int centredX() {
        int totalW = twoColumn ? MENU_WIDTH : SINGLE_COL_WIDTH;
        return Math.max(0, (screenWidth - totalW) / 2);
    }

    private void advance(int[] y) { y[0] += rowH; }

    private final ArgusBotConfig config;
    private Button discordStatusButton;
    private Button discordButton;
    private Button approvalButton;
    private EditBox licenseBox;
    // Snapshot of the last state rendered into the Discord widgets.
    private boolean shownLinked;
    private boolean shownAwaiting;
    private String shownDiscordStatus;

    private ArgusBotMenu(ArgusBotConfig config) {
        super(Component.literal("ArgusBot"));
        this.config = config;
    }

    public static void open(Minecraft mc) {
        if (mc == null) return;
        mc.setScreenAndShow(new ArgusBotMenu(ArgusBotConfig.load()));
    }

    @Override
    protected void init() {
        // Reset change-detection so the first tick() after a (re)build always
        // repaints — rebuild() calls init() again and must restore label state
        // that the clearWidgets() just wiped.
        shownLinked = false;
        shownAwaiting = false;
        shownDiscordStatus = null;

        // Decide the arrangement for the whole menu BEFORE laying anything out;
        // every helper below reads colX()/top/rowH relative to it.
        screenWidth = width;
        twoColumn = width >= 460;
        chooseDensity(twoColumn ? 12 : TOTAL_ROWS);
        // Bottom of the active window; clamp so nothing is ever drawn behind it.
        final int viewportBottom = height - DONE_BTN_H - 24;

        int[] left = { START_Y };
        int[] right = twoColumn ? new int[] { START_Y } : left; // 1-col: single stream

        addToggleRow("Autofarming", config.autoFarm, v -> ArgusBotClient.setAutoFarm(config, v), left[0], 0);
        advance(left);
        addToggleRow("Idle Mode", config.idleMode, v -> ArgusBotClient.setIdleMode(config, v), right[0], 1);
        advance(right);
        addToggleRow("Fight Mobs", config.fightMobs, v -> ArgusBotClient.setFightMobs(config, v), left[0], 0);
        advance(left);
        addToggleRow("Mine: Skyblock", config.mineSkyblock, v -> ArgusBotClient.setMineSkyblock(config, v), left[0], 0);
        advance(left);
        addToggleRow("Mine: Survival", config.mineSurvival, v -> ArgusBotClient.setMineSurvival(config, v), left[0], 0);
        advance(left);
        addToggleRow("AFK Reposition", config.mineAfkReposition, plain(v -> config.mineAfkReposition = v), right[0], 1);
        advance(right);

        addRenderableWidget(Button.builder(
                Component.literal("World: " + config.environment.label()),
                b -> { ArgusBotClient.cycleEnvironment(config); rebuild(); })
                .pos(colX(0), left[0]).size(188, btnH).build());
        advance(left);

        addToggleRow("Auto Sell", config.autoSell, plain(v -> config.autoSell = v), right[0], 1);
        advance(right);
        addToggleRow("Auto Eat", config.autoEat, plain(v -> config.autoEat = v), left[0], 0);
        advance(left);
        addToggleRow("Return Home", config.returnHome, plain(v -> config.returnHome = v), right[0], 1);
        advance(right);
        addToggleRow("Sprint", config.sprintWhileHarvesting, plain(v -> config.sprintWhileHarvesting = v), left[0], 0);
        advance(left);

        // Idle interval — its own wide row; clamped to the viewport.
        int intervalY = Math.max(left[0], right[0]);
        if (intervalY > viewportBottom) intervalY = viewportBottom;
        addRenderableWidget(Button.builder(Component.literal("Idle Interval"), b -> {}).pos(colX(0), intervalY).size(BTN_W, btnH).build());
        addRenderableWidget(Button.builder(Component.literal("-" + formatMinutes(100)), b -> {
            config.idleMoveIntervalTicks = Math.max(20 * 5, config.idleMoveIntervalTicks - 100);
            config.save();
            rebuild();
        }).pos(colX(0) + BTN_W + 8, intervalY).size(30, btnH).build());
        addRenderableWidget(Button.builder(Component.literal("+" + formatMinutes(100)), b -> {
            config.idleMoveIntervalTicks = Math.min(20 * 60 * 10, config.idleMoveIntervalTicks + 100);
            config.save();
            rebuild();
        }).pos(colX(0) + BTN_W + 8 + 34, intervalY).size(30, btnH).build());

        // Licence activation row.
        int licY = intervalY + ROW_H;
        Licensing licensing = Licensing.get();
        addRenderableWidget(Button.builder(Component.literal("Licence: " + licensing.statusLabel()), b -> {})
                .pos(colX(0), licY).size(BTN_W, btnH).build());
        addRenderableWidget(Button.builder(
                Component.literal(config.licenseKey.isBlank() ? "Set Key" : "Change"), b -> {})
                .pos(colX(0) + BTN_W + 8, licY).size(60, btnH).build());
        addRenderableWidget(Button.builder(Component.literal("Clear"), b -> {
            config.licenseKey = "";
            config.save();
            Licensing.get().bind("", null);
            DebugLogger.log("LICENCE cleared from menu");
            rebuild();
        }).pos(colX(0) + BTN_W + 8 + 64, licY).size(60, btnH).build());

        // Inline editable key field + save.
        int keyFieldY = licY + ROW_H;
        licenseBox = new EditBox(font, colX(0), keyFieldY, 2 * BTN_W + 12, btnH, Component.literal("licence key"));
        licenseBox.setMaxLength(96);
        licenseBox.setValue(config.licenseKey);
        licenseBox.setHint(Component.literal(config.licenseKey.isBlank() ? "paste your licence key" : ""));
        licenseBox.setResponder(s -> { });
        addRenderableWidget(licenseBox);
        addRenderableWidget(Button.builder(Component.literal("Save"), b -> {
            String key = licenseBox.getValue().trim();
            config.licenseKey = key;
            String machine = config.machineId();
            config.save();
            String problem = Licensing.get().bind(key, key.isBlank() ? null : machine);
            DebugLogger.log(problem == null
                    ? "LICENCE saved, length=" + key.length()
                    : "LICENCE problem: " + problem);
            // Already linked to Discord: request an access refresh for the new key.
            if (problem == null && !key.isBlank() && Licensing.get().discord().isLinked()) {
                Licensing.get().gate().requestRefresh(true);
            }
            rebuild();
        }).pos(colX(0) + BTN_W + 8 + 132, keyFieldY).size(60, btnH).build());

        // Discord account row.
        int discordY = keyFieldY + ROW_H;
        discordStatusButton = Button.builder(
                Component.literal("Discord: " + shortLabel(licensing.discord().statusLabel())), b -> {})
                .pos(colX(0), discordY).size(188, btnH).build();
        addRenderableWidget(discordStatusButton);
        discordButton = Button.builder(
                Component.literal(licensing.discord().isLinked() ? "Unlink" : "Connect"), b -> {
                    if (licensing.discord().isLinked()) {
                        licensing.discord().clear();
                    } else if (!config.licenseKey.isBlank()) {
                        licensing.discord().begin(config.licenseKey, config.machineId());
                    }
                    rebuild();
                })
                .pos(colX(0) + BTN_W + 8 + 68, discordY).size(60, btnH).build();
        addRenderableWidget(discordButton);
        // Re-open the stored approval URL.
        int reopenY = discordY + ROW_H;
        approvalButton = Button.builder(Component.literal("Open approval page"),
                b -> licensing.discord().reopenPendingUrl())
                .pos(colX(0), reopenY).size(188, btnH).build();
        approvalButton.visible = licensing.discord().isAwaiting()
                && !licensing.discord().pendingUrl().isBlank();
        addRenderableWidget(approvalButton);
        int doneY = approvalButton.visible ? reopenY + ROW_H : reopenY;

        // Control row (bottom): Done (clamped so it stays on screen) + Reset Home.
        int controlY = Math.min(doneY + 8, height - btnH - 6);
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .pos(colX(0), controlY).size(100, btnH).build());
        addRenderableWidget(Button.builder(Component.literal(config.hasHome ? "Reset Home" : "Home not set"), b -> {
            config.hasHome = false; config.homeX = 0; config.homeY = 0; config.homeZ = 0;
            config.save();
            DebugLogger.log("HOME cleared from menu");
            rebuild();
        }).pos(colX(0) + 100 + 16, controlY).size(140, btnH).build());
    }

    private void addToggleRow(String label, boolean current, Consumer<Boolean> setter, int y, int col) {
        int x = colX(col);
        addRenderableWidget(Button.builder(Component.literal(label), b -> { setter.accept(!current); rebuild(); })
                .pos(x, y).size(BTN_W, btnH).build());
        addRenderableWidget(Button.builder(Component.literal(current ? "ON" : "OFF"), b -> { setter.accept(!current); rebuild(); })
                .pos(x + BTN_W + 8, y).size(60, btnH).build());
    }

    private static String formatMinutes(int ticks) {
        double m = ticks / 1200.0;
        if (Math.abs(m - Math.rint(m)) < 0.05) return ((long) Math.rint(m)) + "m";
        return String.format("%.1fm", m);
    }

    private Consumer<Boolean> plain(Consumer<Boolean> apply) {
        return v -> { apply.accept(v); config.save(); };
    }

    private static String shortLabel(String s) {
        if (s == null || s.isBlank()) return "-";
        return s.length() <= 22 ? s : s.substring(0, 21) + "...";
    }

    private void rebuild() {
        clearWidgets();
        init();
    }

    /** Relayout for the new window size so content never lands at stale coords. */
    @Override
    public void resize(int w, int h) {
        super.resize(w, h);
        rebuild();
    }

    /** Keeps Discord-linked state live while the menu stays open. */
    @Override
    public void tick() {
        super.tick();
        Licensing licensing = Licensing.get();
        if (licensing == null) return;
        DiscordAuth discord = licensing.discord();
        if (discord == null) return;
        boolean linked = discord.isLinked();
        boolean awaiting = discord.isAwaiting() && !discord.pendingUrl().isBlank();
        String status = discord.statusLabel();
        if (linked == shownLinked && awaiting == shownAwaiting && status.equals(shownDiscordStatus)) return;
        shownLinked = linked;
        shownAwaiting = awaiting;
        shownDiscordStatus = status;
        if (discordButton != null) discordButton.setMessage(Component.literal(linked ? "Unlink" : "Connect"));
        if (discordStatusButton != null) discordStatusButton.setMessage(
                Component.literal("Discord: " + shortLabel(status)));
        if (approvalButton != null) approvalButton.visible = awaiting;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(extractor, mouseX, mouseY, partialTick);
        Font f = minecraft != null ? minecraft.gui.hud.getFont() : null;
        if (f == null) return;
        extractor.text(f, Component.literal("ArgusBot Settings"), colX(0), TITLE_Y, 0xFFFFFFFF);
        // Status lines sit at a fixed left margin below the title.
        extractor.text(f, Component.literal("Home: " + (config.hasHome
                ? config.homeX + ", " + config.homeY + ", " + config.homeZ
                : "not set (press G)")), X, TITLE_Y + LINE_H, 0xFFB0B0B0);
        extractor.text(f, Component.literal("Idle walk every " + formatMinutes(config.idleMoveIntervalTicks)
                        + " (radius " + config.idleRadius + ")"),
                X, TITLE_Y + LINE_H * 2, 0xFFB0B0B0);
        // What the LAUNCH key / buttons are actually waiting for.
        String hint = ArgusBotClient.startHint(config);
        boolean engaged = ArgusBotClient.isStarted();
        extractor.text(f, Component.literal(hint), X, TITLE_Y + LINE_H * 3,
                engaged ? 0xFF81C784 : 0xFFFFD54F);
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreenAndShow(null);
    }
}
