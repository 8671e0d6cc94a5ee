/*
 * Declares a check of text data against a Base64-encoded signature; key, certificate, algorithm,
 * signature and I/O problems surface as checked exceptions.
 */
package io.rollout.security;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

public interface ISignatureVerifier {
    boolean verifySigning(String data, String signatureBase64) throws NoSuchAlgorithmException, IOException,
            InvalidKeySpecException, InvalidKeyException, SignatureException, CertificateException;
}
