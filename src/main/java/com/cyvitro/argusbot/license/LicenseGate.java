package com.cyvitro.argusbot.license;

import com.cyvitro.argusbot.DebugLogger;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Licence gate that verifies server-signed tokens offline.
 *
 * <p>The server signs a compact Ed25519 token (see {@link LicenseCrypto}); it is verified locally
 * with the configured public key. The token carries the licence key, issue time and expiry.
 *
 * <h3>Refresh &amp; grace window</h3>
 * Once {@link #REFRESH_EVERY} has passed since the last successful refresh, a new signature is
 * due. Each successful refresh re-anchors a grace window ({@link #GRACE}); after a failed refresh
 * the gate stays entitled until that window elapses, unless the licence was revoked.
 */
public final class LicenseGate {

    private enum State { UNKNOWN, ACTIVATED, DENIED }

    /**
     * Precise licence state. Server denials are parsed back into this enum by {@code name()}.
     */
    public enum Status {
        /** No activation has completed yet. */
        NONE,
        /** Active and entitled. */
        VALID,
        /** Licence key malformed or not found. */
        INVALID,
        /** Licence was refunded / revoked. */
        REVOKED,
        IDENTITY_MISMATCH,
        NO_IDENTITY,
        IDENTITY,
        PRODUCT,
        /** Licence validity window ended. */
        EXPIRED,
        /** Activation limit reached. */
        ACTIVATION_LIMIT,
        /** Licence key is active on a different machine. */
        WRONG_MACHINE,
        SERVER_UNAVAILABLE,
        /** Response that didn't carry a usable token. */
        BAD_RESPONSE;

        /** Statuses that need action from the user. */
        public boolean isActionable() {
            return this == ACTIVATION_LIMIT || this == WRONG_MACHINE || this == IDENTITY || this == IDENTITY_MISMATCH;
        }

        /**
         * Statuses that may clear on their own via a fresh {@code /v1/refresh}: a transient
         * server outage, or an expiry the server may already have extended.
         */
        public boolean isRecoverableByRefresh() {
            return this == SERVER_UNAVAILABLE || this == EXPIRED;
        }

        /** Map a token verification failure reason to a status. */
        static Status invalidFor(String reason) {
            if (reason == null) return BAD_RESPONSE;
            String r = reason.toLowerCase(Locale.ROOT);
            if (r.contains("expired")) return EXPIRED;
            if (r.contains("wrong license")) return INVALID;
            if (r.contains("malformed") || r.contains("verify failed") || r.contains("bad signature")) return BAD_RESPONSE;
            // Only "expired" and "wrong license" get their own status; any other reason, known or
            // not, is a bad response.
            return BAD_RESPONSE;
        }
    }

    /**
     * Interval after the last success before needsRefresh reports a refresh as due; unrelated to
     * the failure backoff.
     */
    private static final Duration REFRESH_EVERY = Duration.ofMinutes(5);
    /** How long past the last successful refresh we stay entitled. */
    private static final Duration GRACE = Duration.ofDays(3);
    /**
     * Ceiling for the failure backoff, reached from the fifth consecutive failure on.
     */
    private static final long MAX_RETRY_MINUTES = 15L;
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(6);

    private final AtomicReference<State> state = new AtomicReference<>(State.UNKNOWN);
    private final String licenseKey;
    private final String machineId;
    private final LicenseCrypto.TokenVerifier verifier;
    /**
     * Supplies a pending OAuth state, or {@code null} when none is pending. Only sent as the
     * {@code oauth_state} form field, and only on an initial activation.
     */
    private final Supplier<String> oauthState;
    /** Supplies the held entitlement token, or {@code null}. Only ever sent as the {@code entitlement} form field. */
    private final Supplier<String> entitlement;

    /**
     * Redirects are not followed, so a 3xx reply is non-2xx and is handled as a server denial.
     */
    private final HttpClient http;
    /** Activation-gate URL; reassigned by {@link #setServerUrl}, hence not {@code final}. */
    private volatile String serverUrl = "";

    /** Raw signed token from the last accepted response; empty when none is held. */
    private volatile String lastEntitlement = "";
    /**
     * Starting at the epoch puts the grace window long in the past, so a gate with a key is not
     * entitled until its first accepted token.
     */
    private volatile Instant lastSuccess = Instant.EPOCH;
    /** Consecutive failed attempts since the last success. Drives the backoff. */
    private final AtomicInteger refreshFailures = new AtomicInteger(0);
    /** Earliest instant the next background attempt is due. */
    private volatile Instant nextRetryAt = Instant.EPOCH;
    /**
     * Cleared on every accepted token.
     */
    private volatile String lastDenial = null;
    /** Precise state; see {@link Status}. */
    private volatile Status status = Status.NONE;

    /**
     * Last background attempt; a new one starts only once this one has completed.
     */
    private CompletableFuture<Void> inFlight = null;
    private static final String PRODUCT = "ArgusBot";

    public LicenseGate(String licenseKey, String machineId, String publicKeyBase64, String serverUrl) {
        this(licenseKey, machineId, publicKeyBase64, serverUrl, () -> null, () -> null);
    }

    public LicenseGate(String licenseKey, String machineId, String publicKeyBase64, String serverUrl,
                       Supplier<String> oauthState, Supplier<String> entitlement) {
        this.licenseKey = licenseKey;
        this.machineId = machineId;
        this.serverUrl = serverUrl == null ? "" : serverUrl;
        this.oauthState = oauthState == null ? () -> null : oauthState;
        this.entitlement = entitlement == null ? () -> null : entitlement;
        this.verifier = new LicenseCrypto.TokenVerifier(parsePublicKey(publicKeyBase64));
        this.http = HttpClient.newBuilder()
                .connectTimeout(HTTP_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /** The current raw signed token; "" when none is held. */
    public String currentEntitlement() {
        return lastEntitlement;
    }

    /**
     * Fire-and-forget refresh on a daemon thread. Skipped without a licence key or server URL, or
     * while a previous request is still running.
     */
    public void requestRefresh(boolean oauthPending) {
        if (licenseKey == null || licenseKey.isBlank()) return;
        if (serverUrl.isBlank()) return;
        CompletableFuture<Void> f = inFlight;
        // At most one request runs at a time; overlapping calls are dropped, not queued.
        if (f != null && !f.isDone()) return;
        DebugLogger.licence("[Licence] request activate=" + oauthPending
                + " oauthState=" + (blankToNull(oauthState.get()) != null)
                + " entitlement=" + (blankToNull(entitlement.get()) != null));
        inFlight = CompletableFuture.runAsync(() -> {
            try {
                // oauthPending => activate (/v1/activate), posting a pending OAuth state if any.
                // Otherwise => refresh (/v1/refresh) with the token already held.
                String token = post(oauthPending ? "/v1/activate" : "/v1/refresh", oauthPending);
                accept(token);
            } catch (Exception ignored) {
                // best-effort; entitlement falls back on the grace window
                DebugLogger.licence("[Licence] refresh failed: " + ignored.getClass().getSimpleName() + " - using grace window");
                // Any exception from the request, a non-numeric issue or expiry field, or bad
                // base64 lands here and only adds backoff.
                scheduleRetryBackoff();
            }
        }, r -> {
            Thread t = new Thread(r, "argusbot-licence-refresh");
            // Daemon, so a pending request never keeps the JVM alive on exit.
            t.setDaemon(true);
            t.start();
        });
    }

    /**
     * Verify a freshly-signed token offline and take it. The token is {@code v1.payload.signature};
     * the payload is newline-separated fields ending in issue and expiry seconds. A token that is
     * malformed, truncated or fails verification is a denial.
     */
    private void accept(String token) throws Exception {
        String[] p = token.split("\\.");
        if (p.length != 3 || !"v1".equals(p[0])) {
            denyUnverifiable("malformed token", Status.BAD_RESPONSE);
            return;
        }
        String payloadText = new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8);
        // The -1 limit keeps trailing empty fields, so a payload ending in blank fields still
        // counts them toward the five required.
        String[] f = payloadText.split("\n", -1);
        if (f.length < 5) { denyUnverifiable("truncated token", Status.BAD_RESPONSE); return; }
        // Fields 3 and 4 are issue and expiry in epoch seconds; fields 0 to 2 go to the verifier
        // as text.
        long iat = Long.parseLong(f[3]);
        long exp = Long.parseLong(f[4]);
        LicenseCrypto.TokenPayload payload = new LicenseCrypto.TokenPayload(f[0], f[1], f[2], iat, exp);
        byte[] sig = Base64.getUrlDecoder().decode(p[2]);

        // Returns null when the token is valid for this key, otherwise a reason string.
        String bad = verifier.check(payload, sig, licenseKey);
        if (bad != null) { denyUnverifiable(bad, Status.invalidFor(bad)); return; }

        // Success clears the backoff and the denial and re-anchors the grace window at now.
        state.set(State.ACTIVATED);
        lastSuccess = Instant.now();
        refreshFailures.set(0);
        nextRetryAt = Instant.EPOCH;
        lastDenial = null;
        status = Status.VALID;
        lastEntitlement = token;
        DebugLogger.licence("[Licence] active until " + Instant.ofEpochSecond(exp));
    }

    /** Mark the gate denied and record the reason and status. */
    private void deny(String reason, Status why) {
        state.set(State.DENIED);
        lastDenial = reason;
        status = why;
        DebugLogger.licence("[Licence] DENIED (" + why + "): " + reason);
    }

    /**
     * Deny from a non-2xx response body of the form {@code CODE:message}, where {@code CODE} is a
     * {@link Status} name; bodies without a known code map to {@link Status#INVALID}.
     */
    private void denyFromServer(String body) {
        String code = "INVALID";
        String message = body;
        int colon = body.indexOf(':');
        // Requires at least one character before the colon; a body with no colon or a leading one
        // keeps code INVALID and the whole body as the message. For example, "revoked: refunded"
        // maps to REVOKED with message "refunded".
        if (colon > 0) {
            code = body.substring(0, colon).trim().toUpperCase(Locale.ROOT);
            message = body.substring(colon + 1).trim();
        }
        Status mapped;
        try {
            mapped = Status.valueOf(code);
        } catch (IllegalArgumentException unknown) {
            mapped = Status.INVALID;
        }
        // A server denial drops the held entitlement; cleared before the gate is marked denied.
        lastEntitlement = "";
        deny(message, mapped);
        scheduleRetryBackoff();
    }

    /** Precise current state. {@link Status#NONE} before the first activation. */
    public Status status() {
        // No key configured: report NONE.
        if (licenseKey == null || licenseKey.isBlank()) return Status.NONE;
        return status == null ? Status.NONE : status;
    }

    /** True while activated or within the grace window. Without a licence key, always entitled. */
    public boolean isEntitled() {
        if (licenseKey == null || licenseKey.isBlank()) return true;
        if (state.get() == State.ACTIVATED) return true;
        // Revocation overrides the grace window; other denials keep entitlement until it runs out.
        if (status == Status.REVOKED) return false;
        // For example, a last success at hour 0 keeps a failed or denied gate entitled until hour
        // 72.
        return Instant.now().isBefore(lastSuccess.plus(GRACE));
    }

    /** True only when denied and either revoked or past the grace window. */
    public boolean isDenied() {
        if (state.get() != State.DENIED) return false;
        if (status == Status.REVOKED) return true; // revocation takes effect immediately
        // Not the inverse of isEntitled: before any success the state is UNKNOWN, so this is false
        // while isEntitled is also false.
        return Instant.now().isAfter(lastSuccess.plus(GRACE));
    }

    /** Latest denial reason, or {@code null} while not denied. */
    public String denialReason() {
        return lastDenial;
    }

    /** True while a background attempt is in retry backoff. */
    public boolean isThrottled() {
        return Instant.now().isBefore(nextRetryAt);
    }

    /**
     * True when a background refresh is due: a token is held, not in backoff, and
     * {@link #REFRESH_EVERY} has passed since the last success.
     */
    public boolean needsRefresh() {
        // With no token held there is nothing to refresh; activation has to be requested
        // explicitly.
        if (lastEntitlement.isBlank()) return false;
        if (isThrottled()) return false;
        Instant now = Instant.now();
        return lastSuccess.plus(REFRESH_EVERY).isBefore(now);
    }

    /** Delay before retry {@code failures}: {@code 1 << min(failures-1, 30)} minutes, capped at 15. */
    private static Duration retryDelay(int failures) {
        if (failures <= 0) return Duration.ZERO;
        // Failures 1, 2, 3, 4 and 5 give 1, 2, 4, 8 and 15 minutes; the shift is capped at 30 so
        // it cannot overflow a long.
        long minutes = Math.min(MAX_RETRY_MINUTES, 1L << Math.min(failures - 1, 30));
        return Duration.ofMinutes(minutes);
    }

    private void scheduleRetryBackoff() {
        int n = refreshFailures.incrementAndGet();
        nextRetryAt = Instant.now().plus(retryDelay(n));
    }

    /** Deny; only a {@link Status#BAD_RESPONSE} additionally applies retry backoff. */
    private void denyUnverifiable(String reason, Status why) {
        deny(reason, why);
        if (why == Status.BAD_RESPONSE) {
            scheduleRetryBackoff();
        }
    }

    /** Repoint the activation gate. Does not reset the grace window or trigger a refresh. */
    public void setServerUrl(String url) {
        this.serverUrl = url == null ? "" : url.trim();
        DebugLogger.log("[Licence] repointed to " + this.serverUrl);
    }

    private String post(String path, boolean oauthPending) throws Exception {
        String body = "license=" + enc(licenseKey) + "&machine_id=" + enc(machineId) + "&product=" + enc(PRODUCT);
        // The OAuth state is only attached on an initial activation.
        String stateVal = oauthPending ? blankToNull(oauthState.get()) : null;
        if (stateVal != null) {
            body += "&oauth_state=" + enc(stateVal);
        } else {
            // Otherwise send the token we hold, if any.
            String held = blankToNull(entitlement.get());
            if (held != null) body += "&entitlement=" + enc(held);
        }

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(serverUrl + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(HTTP_TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
        int bodyBytes = res.body() == null ? 0 : res.body().length();
        DebugLogger.licence("[Licence] response status=" + res.statusCode() + " bodyBytes=" + bodyBytes);
        // Every non-2xx status, including redirects, denies first and then throws so the caller
        // records a failure.
        if (res.statusCode() / 100 != 2) {
            denyFromServer(res.body().trim());
            throw new IllegalStateException("licence refused: " + res.body().trim());
        }
        return res.body().trim();
    }

    /** Null-out a blank string so no spurious form field is sent. */
    private static String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s;
    }

    private static String enc(String s) {
        // A null value is sent as an empty field.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** Parse a PEM or bare base64 X.509 SubjectPublicKeyInfo into an Ed25519 key. */
    private static PublicKey parsePublicKey(String pem) {
        if (pem == null || pem.isBlank()) throw new IllegalArgumentException("licence public key is missing");
        try {
            // Stripping the PEM armour and all whitespace lets both PEM and bare base64 decode to
            // the same DER bytes.
            String body = pem.replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(body);
            // The key must be an X.509 SubjectPublicKeyInfo for Ed25519; any other algorithm or
            // encoding fails here as unreadable.
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IllegalArgumentException("licence public key is unreadable", e);
        }
    }
}
