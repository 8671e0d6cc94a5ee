/*
 * Stands in for the real verifier by accepting every input without checking any signature.
 */
package io.rollout.security;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

public class SignatureVerifierFake implements ISignatureVerifier {
    @Override
    public boolean verifySigning(final String data, final String signatureBase64) throws NoSuchAlgorithmException,
            IOException, InvalidKeySpecException, InvalidKeyException, SignatureException, CertificateException {
        // Never reads data or signatureBase64, so even null or empty values yield true and none of
        // the declared exceptions is thrown.
        return true;
    }
}
