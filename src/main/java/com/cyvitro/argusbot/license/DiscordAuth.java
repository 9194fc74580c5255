package com.cyvitro.argusbot.license;

import com.cyvitro.argusbot.DebugLogger;
import com.cyvitro.argusbot.config.ArgusBotConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.function.Supplier;

import net.minecraft.Util;

/**
 * Discord link flow: {@link #begin} opens the licence server's approval page with a fresh OAuth
 * state; the gate sends that state as {@code oauth_state} until an activation carrying it is accepted.
 */
public final class DiscordAuth {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Supplies the gate's latest denial reason, or {@code null}. */
    private final Supplier<String> denial;
    private volatile String pendingState = null;
    private volatile String pendingUrl = "";
    private volatile boolean linked = false;
    /** Why the last {@link #begin} opened nothing, or {@code null}. */
    private volatile String problem = null;

    public DiscordAuth(Supplier<String> denial) {
        this.denial = denial;
    }

    /** Start a link: make a pending state and open the approval page on the licence server. */
    public void begin(String licenseKey, String machineId) {
        // Clearing first means a begin that fails leaves nothing pending and drops an earlier
        // link.
        clear();
        String server = ArgusBotConfig.load().licenseServerUrl;
        if (server == null || server.isBlank()) {
            problem = "no licence server set";
            return;
        }
        // 16 random bytes become a 32-character hex state.
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        pendingState = HexFormat.of().formatHex(raw);
        // Each parameter is URL-encoded, and a null key or id is sent empty; only whitespace is
        // trimmed from the server URL.
        pendingUrl = server.trim() + "/v1/discord/authorize?state=" + enc(pendingState)
                + "&license=" + enc(licenseKey) + "&machine_id=" + enc(machineId);
        DebugLogger.licence("[Discord] approval page opened");
        Util.getPlatform().openUri(pendingUrl);
    }

    /** True while a state is pending and no activation carrying it was accepted yet. */
    public boolean isAwaiting() {
        // The state stays pending until markLinked or clear, or until the next begin replaces it.
        return pendingState != null;
    }

    /** The approval URL of the pending link; "" when none. */
    public String pendingUrl() {
        return pendingUrl;
    }

    /** Open the pending approval page again. */
    public void reopenPendingUrl() {
        if (isAwaiting() && !pendingUrl.isBlank()) Util.getPlatform().openUri(pendingUrl);
    }

    public boolean isLinked() {
        return linked;
    }

    /** Forget the link and any pending state. */
    public void clear() {
        pendingState = null;
        pendingUrl = "";
        linked = false;
        problem = null;
    }

    public String statusLabel() {
        if (linked) return "linked";
        if (isAwaiting()) {
            // While awaiting, the gate's latest denial is shown as a refusal.
            String reason = denial.get();
            return reason == null ? "awaiting approval" : "refused: " + reason;
        }
        return problem != null ? problem : "not linked";
    }

    /** The pending OAuth state the gate sends as {@code oauth_state}; {@code null} when none. */
    public String pendingState() {
        return pendingState;
    }

    /** An activation carrying the pending state was accepted. */
    public void markLinked() {
        linked = true;
        pendingState = null;
        pendingUrl = "";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
