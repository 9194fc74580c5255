/*
 * Checks LicenseCrypto's verifier against tokens signed with a fresh Ed25519 pair. check returns
 * null for a token it accepts and a short reason string otherwise. The sign helper is also used by
 * LicenseGateTest to build tokens.
 */
package com.cyvitro.argusbot.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class LicenseCryptoTest {

    @Test
    void checkAcceptsOnlyASignedUnexpiredTokenForTheKey() throws Exception {
        // The test's own key pair; the embedded key has no private half.
        KeyPair kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        LicenseCrypto.TokenVerifier verifier = new LicenseCrypto.TokenVerifier(kp.getPublic());
        long now = Instant.now().getEpochSecond();
        // good is valid from now until ten minutes from now; old expired one second ago, since its
        // exp is now - 1.
        LicenseCrypto.TokenPayload good = new LicenseCrypto.TokenPayload("KEY-1", "m1", "ArgusBot", now, now + 600);
        LicenseCrypto.TokenPayload old = new LicenseCrypto.TokenPayload("KEY-1", "m1", "ArgusBot", now - 600, now - 1);
        byte[] sig = sign(kp, good);

        assertNull(verifier.check(good, sig, "KEY-1"));
        assertEquals("wrong license", verifier.check(good, sig, "KEY-2"));
        assertEquals("expired", verifier.check(old, sign(kp, old), "KEY-1"));
        // Only the machine id changes, so the signature made over good no longer matches the
        // payload; the check fails on the signature even though the key and expiry are fine.
        LicenseCrypto.TokenPayload moved = new LicenseCrypto.TokenPayload("KEY-1", "m2", "ArgusBot", now, now + 600);
        assertEquals("bad signature", verifier.check(moved, sig, "KEY-1"));
    }

    /** Signs the five fields joined by newlines, as the server does. */
    static byte[] sign(KeyPair kp, LicenseCrypto.TokenPayload p) throws Exception {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(kp.getPrivate());
        // The null result for good shows the verifier checks a signature over this same field
        // order and newline separator; changing either one here would turn every check into "bad
        // signature".
        s.update(String.join("\n", p.licenseKey(), p.machineId(), p.product(),
                Long.toString(p.iat()), Long.toString(p.exp())).getBytes(StandardCharsets.UTF_8));
        return s.sign();
    }
}
