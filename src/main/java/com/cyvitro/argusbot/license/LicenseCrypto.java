package com.cyvitro.argusbot.license;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;

/** Ed25519 token verification for {@link LicenseGate}. */
public final class LicenseCrypto {

    private LicenseCrypto() {}

    /** The five signed fields of a token, in payload order. */
    public record TokenPayload(String licenseKey, String machineId, String product, long iat, long exp) {

        /** The signed bytes: the five fields joined by newlines, UTF-8. */
        byte[] canonicalBytes() {
            // Signer and verifier must join these five fields in this order, with no trailing
            // newline: iat 100 and exp 200 end the text as "\n100\n200".
            return String.join("\n", licenseKey, machineId, product, Long.toString(iat), Long.toString(exp))
                    .getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Checks a token against one public key. */
    public static final class TokenVerifier {
        private final PublicKey publicKey;

        public TokenVerifier(PublicKey publicKey) {
            this.publicKey = publicKey;
        }

        /**
         * Null when the signature holds, the token is for {@code licenseKey} and it has not expired;
         * otherwise the reason ("malformed", "bad signature", "verify failed", "wrong license",
         * "expired").
         */
        public String check(TokenPayload payload, byte[] signature, String licenseKey) {
            // Null fields are rejected first, as String.join would turn them into the text "null".
            if (payload == null || signature == null || payload.licenseKey() == null
                    || payload.machineId() == null || payload.product() == null) return "malformed";
            try {
                Signature verify = Signature.getInstance("Ed25519");
                verify.initVerify(publicKey);
                verify.update(payload.canonicalBytes());
                // The signature is checked before the key and expiry, so a forged token reports a
                // bad signature.
                if (!verify.verify(signature)) return "bad signature";
            } catch (Exception e) {
                return "verify failed";
            }
            // The machine id and product are signed but not compared here.
            if (!payload.licenseKey().equals(licenseKey)) return "wrong license";
            // A token is already expired in the second equal to exp.
            if (Instant.now().getEpochSecond() >= payload.exp()) return "expired";
            return null;
        }
    }
}
