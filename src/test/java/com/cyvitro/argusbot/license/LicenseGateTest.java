/*
 * Runs a real LicenseGate against a JDK HttpServer on a loopback port. Each reply from the server
 * is whatever string the test last stored in reply, and tokens are signed with a per-test Ed25519
 * key whose public half is given to the gate. A test sets a reply, then calls await, which keeps
 * requesting refreshes until the gate's status matches. The tests show that a valid token grants
 * entitlement, a later INVALID denial leaves entitlement in place, REVOKED removes it and
 * throttles, and a token for another key is INVALID.
 */
package com.cyvitro.argusbot.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.cyvitro.argusbot.TestWorld;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The gate against a test server on 127.0.0.1 that signs with the test's own key pair. */
class LicenseGateTest {
    /**
     * A new pair is made in start for each test, so tokens from one test verify only against that
     * test's gate.
     */
    private KeyPair kp;
    /** The server's next reply: status code, a space, the body. */
    private final AtomicReference<String> reply = new AtomicReference<>();
    private HttpServer server;

    @BeforeEach
    void start() throws Exception {
        TestWorld.fresh(); // the debug log goes to the test game directory
        kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Port 0 lets the system choose a free port; gate() reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request body is drained and ignored, so every path and method gets the same
            // reply.
            ex.getRequestBody().readAllBytes();
            // A split limit of 2 keeps spaces in the body: "403 INVALID:not found" becomes code
            // 403 and body "INVALID:not found".
            String[] r = reply.get().split(" ", 2);
            byte[] body = r[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(r[0]), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        // stop(0) shuts the server down without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    void acceptedTokenEntitlesAndOnlyRevocationEndsTheGrace() throws Exception {
        String token = token("KEY-1");
        reply.set("200 " + token);
        LicenseGate gate = gate();
        await(gate, true, () -> gate.status() == LicenseGate.Status.VALID);
        assertTrue(gate.isEntitled());
        // The entitlement is exactly the token string the server returned.
        assertEquals(token, gate.currentEntitlement());

        reply.set("403 INVALID:not found");
        await(gate, false, () -> gate.status() == LicenseGate.Status.INVALID);
        // The gate reports INVALID after the 403 reply, yet isEntitled stays true.
        assertTrue(gate.isEntitled(), "a denial keeps the grace window");

        reply.set("403 REVOKED:refunded");
        await(gate, false, () -> gate.status() == LicenseGate.Status.REVOKED);
        // The text after "REVOKED:" becomes the denial reason, and only this status also sets the
        // throttle.
        assertEquals("refunded", gate.denialReason());
        assertFalse(gate.isEntitled());
        assertTrue(gate.isThrottled());
    }

    @Test
    void tokenForAnotherKeyIsDenied() throws Exception {
        reply.set("200 " + token("KEY-2"));
        LicenseGate gate = gate();
        // Waits for any status other than NONE, so the assertion below checks what the gate
        // actually settled on.
        await(gate, true, () -> gate.status() != LicenseGate.Status.NONE);
        assertEquals(LicenseGate.Status.INVALID, gate.status());
        assertFalse(gate.isEntitled());
    }

    private LicenseGate gate() {
        // The public key is passed as Base64 of its X.509 encoding, and the URL points at the port
        // the server was given.
        return new LicenseGate("KEY-1", "m1", Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()),
                "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Re-requests (dropped while one is in flight) until the condition holds, at most 5 s. */
    private static void await(LicenseGate gate, boolean activate, BooleanSupplier done) throws Exception {
        // The condition is tested before each request, so a status that is already reached returns
        // without sending another request.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (done.getAsBoolean()) return;
            gate.requestRefresh(activate);
        }
        fail("gate did not settle; status " + gate.status());
    }

    private String token(String key) throws Exception {
        long now = Instant.now().getEpochSecond();
        LicenseCrypto.TokenPayload p = new LicenseCrypto.TokenPayload(key, "m1", "ArgusBot", now, now + 600);
        // Same layout as LicenseCryptoTest.sign, so the token's middle part decodes to exactly the
        // bytes that were signed.
        String text = String.join("\n", key, "m1", "ArgusBot", Long.toString(now), Long.toString(now + 600));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Token shape: "v1.", the payload in URL-safe Base64 without padding, ".", then the
        // signature in the same encoding.
        return "v1." + b64.encodeToString(text.getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(LicenseCryptoTest.sign(kp, p));
    }
}
