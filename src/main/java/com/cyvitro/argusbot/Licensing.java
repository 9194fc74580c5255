package com.cyvitro.argusbot;

import com.cyvitro.argusbot.config.ArgusBotConfig;
import com.cyvitro.argusbot.license.DiscordAuth;
import com.cyvitro.argusbot.license.LicenseGate;

/** The one licence binding: the gate for the saved key and the Discord link it carries. */
public final class Licensing {
    /** Embedded Ed25519 public key, derived from a hash: no private key exists for it. */
    static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAw7XBGhUOL9CPNT/B0DnN29t/ACORrq1yqHPcYrA1AOQ=";
    /** Ticks between activation polls while a Discord approval is awaited. */
    private static final int POLL_EVERY_TICKS = 60;

    private static Licensing instance;

    private volatile LicenseGate gate;
    private volatile String key = "";
    /**
     * The gate is read at call time, so the denial reason follows the gate bound last.
     */
    private final DiscordAuth discord = new DiscordAuth(() -> gate.denialReason());
    private int pollCountdown = 0;
    /** Token held when the last awaited poll was sent; {@code null} until one is sent. */
    private String polledWith = null;

    private Licensing() {
        bind("", null);
    }

    /** The one instance; the client binds the saved key at start. */
    public static synchronized Licensing get() {
        if (instance == null) instance = new Licensing();
        return instance;
    }

    /**
     * Bind a new gate for {@code key} (blank: no licence) and request its first activation.
     * Returns a problem text, or {@code null}.
     */
    public String bind(String key, String machineId) {
        String k = key == null ? "" : key;
        // The one-element array lets the gate's entitlement supplier refer to the gate still being
        // built.
        LicenseGate[] self = new LicenseGate[1];
        try {
            self[0] = new LicenseGate(k, machineId, PUBLIC_KEY, ArgusBotConfig.load().licenseServerUrl,
                    discord::pendingState, () -> self[0].currentEntitlement());
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        gate = self[0];
        this.key = k;
        // A token held by the old gate must not be compared with the new gate's tokens.
        polledWith = null;
        if (!k.isBlank()) gate.requestRefresh(true);
        return null;
    }

    /** "none" without a key, else the gate status and the denial reason, if any. */
    public String statusLabel() {
        if (key.isBlank()) return "none";
        String reason = gate.denialReason();
        return gate.status() + (reason == null ? "" : ": " + reason);
    }

    public DiscordAuth discord() {
        return discord;
    }

    public LicenseGate gate() {
        return gate;
    }

    /** Called every client tick: polls an awaited Discord approval and keeps the token refreshed. */
    public void tick() {
        LicenseGate g = gate;
        // While awaiting, a forced refresh goes out every 60 ticks unless throttled, remembering
        // the token held then; a VALID token differing from it marks the link.
        if (!discord.isAwaiting()) {
            polledWith = null;
        } else if (polledWith != null && g.status() == LicenseGate.Status.VALID
                && !g.currentEntitlement().equals(polledWith)) {
            // A token newer than the one held at the poll: the activation carrying the state was accepted.
            discord.markLinked();
            polledWith = null;
        } else if (--pollCountdown <= 0 && !g.isThrottled()) {
            pollCountdown = POLL_EVERY_TICKS;
            polledWith = g.currentEntitlement();
            g.requestRefresh(true);
        }
        // Runs whatever the Discord state, so an expiring token is refreshed in every case.
        if (g.needsRefresh()) g.requestRefresh(false);
    }

    /** A key is set and its gate is entitled; the gate alone is entitled without a key. */
    public boolean isEntitled() {
        return !key.isBlank() && gate.isEntitled();
    }
}
