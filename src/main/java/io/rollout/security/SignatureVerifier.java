/*
 * Checks that a string was signed by the holder of one fixed certificate. The embedded Base64
 * certificate is decoded and parsed as X.509, and its public key sets up a SHA256withRSA verifier.
 * The data's bytes are then fed in, and the decoded Base64 signature is tested against them. A new
 * certificate and verifier are built on every call, so no state is shared between calls.
 */
package io.rollout.security;

import io.rollout.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;

public class SignatureVerifier implements ISignatureVerifier {
    
    @Override
    public boolean verifySigning(final String data, final String signatureBase64) throws NoSuchAlgorithmException, IOException,
            InvalidKeySpecException, InvalidKeyException, SignatureException, CertificateException {
        
        KeyFactory.getInstance("RSA");
        
        // The certificate is fixed in code, so only signatures made with its matching private key
        // can pass.
        final String cert = "MIIDWDCCAkACCQDR039HDUMyzTANBgkqhkiG9w0BAQUFADBuMQswCQYDVQQHEwJjYTETMBEGA1UEChMKcm9sbG91dC5pbzERMA8GA1UECxMIc2VjdXJpdHkxFzAVBgNVBAMTDnd3dy5yb2xsb3V0LmlvMR4wHAYJKoZIhvcNAQkBFg9leWFsQHJvbGxvdXQuaW8wHhcNMTQwODE4MDkzNjAyWhcNMjQwODE1MDkzNjAyWjBuMQswCQYDVQQHEwJjYTETMBEGA1UEChMKcm9sbG91dC5pbzERMA8GA1UECxMIc2VjdXJpdHkxFzAVBgNVBAMTDnd3dy5yb2xsb3V0LmlvMR4wHAYJKoZIhvcNAQkBFg9leWFsQHJvbGxvdXQuaW8wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDq8GMRFLyaQVDEdcHlYm7NnGrAqhLP2E/27W21yTQein7r8FOT/7jJ0PLpcGLw/3zDT5wzIJ3OtFy4HWre2hn7wmt+bI+bbS/9kKrmqkpjAj1+PwnB4lhEad27lolMCuz5purqi209k7q51IMdfq0/Ot7P/Bmp+LBNs2F4jMsPYxZUUYkVTAmPqgnwxuWoJZan/OGNjtj9OGg8eOcOfcyxC4GDR/Yail+kht4I/HHesSXVukqXntsbdgnXKFkX682TuFPc3pd8ly+6N6OSWpbNV8UmEVZygnxWT3vxBT2TWvFexbW52KOFY91wIkjt+IPEMPJBPPDiN9J2nuttvfMpAgMBAAEwDQYJKoZIhvcNAQEFBQADggEBAIXrD6YsIhZa6fYDAR8huP0V3BRwMKjeLGLCXLzvuPaoQGDhn4RJNgz3leNcomIkV/AwneeS9BXgBAcEKjNeLD+nW58RSRnAfxDT5cUtQgIeR6dFmEK05u+8j/cK3VO410xr0taNMbmJfEn07WjfCdcJS3hsGJuVmEUC85KYznbIcafQMGklLYArXYVnR3XKqzxcLohSPX99weujH5wt78Zy3pXxuYCDETwhgcCYCQaZz7mpvtSOub3JQT+Ir5cBSdyI1oPI2dIamUL5+ntTyll/1rbYj83qREw8PKA9Q0KIIgfpggy19TS9zknwOLz44wRdLyT2tFoaiRqHvm6JKaA=";
        
        final byte[] decoded = Base64.decode(cert, 0);
        
        // convert the byte to a certificate
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // A malformed certificate makes this throw CertificateException rather than return false.
        final Certificate publicCert = factory.generateCertificate(new ByteArrayInputStream(decoded));
        
        final PublicKey publicKey = publicCert.getPublicKey();
        
        final Signature sig = Signature.getInstance("SHA256withRSA");
        // The verifier must be put in verify mode before update is called, or update throws
        // SignatureException.
        sig.initVerify(publicKey);
        
        // Uses the platform default charset, so the data must encode to the same bytes the signer
        // hashed.
        sig.update(data.getBytes());

        // Returns false for a signature that does not match, while a signature that cannot be
        // parsed may throw SignatureException instead.
        return sig.verify(Base64.decode(signatureBase64, 0));
    }
}
