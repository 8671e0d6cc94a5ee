/*
 * Checks that SignatureVerifier.verifySigning refuses configuration text whose signature was not
 * made with its own key. Two cases are covered: a valid SHA256withRSA signature from a freshly
 * generated key pair, which the verifier cannot hold, and malformed signature strings.
 */
package io.rollout.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class SignatureVerifierTest {
    private static final String DATA = "{\"application\": \"0123456789abcdef01234567\", \"experiments\": []}";

    @Test
    public void rejectsAConfigurationSignedWithAnotherKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(DATA.getBytes(StandardCharsets.UTF_8));
        // The raw signature is Base64-encoded because verifySigning takes it as text, and it is
        // computed over the UTF-8 bytes of DATA.
        assertFalse(new SignatureVerifier().verifySigning(DATA, Base64.getEncoder().encodeToString(signer.sign())));
    }

    @Test
    public void doesNotAcceptEmptyOrGarbageSignatures() {
        for (String signature : new String[] {"", "not a signature", "AAAA"}) {
            // Either false or an exception counts as a rejection; only a true result fails the
            // test.
            try {
                assertFalse(signature, new SignatureVerifier().verifySigning(DATA, signature));
            } catch (Exception rejected) {
            }
        }
    }
}
