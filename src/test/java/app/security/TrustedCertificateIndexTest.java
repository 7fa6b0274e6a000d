/*
 * Two CA certificates share the subject CN=CA but have different key pairs, so matching by subject
 * alone cannot choose between them.
 */
package app.security;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import okhttp3.tls.HeldCertificate;
import org.junit.Test;

public class TrustedCertificateIndexTest {
    @Test
    public void findsIssuerBySubjectAndSignature() {
        HeldCertificate old = new HeldCertificate.Builder().commonName("CA").certificateAuthority(0).build();
        HeldCertificate reissued = new HeldCertificate.Builder().commonName("CA").certificateAuthority(0).build();
        HeldCertificate leaf = new HeldCertificate.Builder().signedBy(reissued).build();
        TrustedCertificateIndex index = new TrustedCertificateIndex(old.certificate(), reissued.certificate());
        // Both CAs match the leaf's issuer name, but only the reissued one's key verifies the
        // leaf's signature, and that same instance is returned.
        assertSame(reissued.certificate(), index.findByIssuerAndSignature(leaf.certificate()));
        // With only the old CA indexed, the subject still matches but the signature does not
        // verify, so no issuer is found.
        assertNull(new TrustedCertificateIndex(old.certificate()).findByIssuerAndSignature(leaf.certificate()));
    }
}
