/*
 * Builds a chain of a root, an intermediate CA signed by the root, a leaf signed by that CA, and
 * one unrelated certificate. Only the root is trusted, and the test checks what the cleaner makes
 * of a chain in which the stray certificate sits between the leaf and its CA.
 */
package app.security;

import static org.junit.Assert.assertEquals;

import java.util.List;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.Test;

public class CertificateChainCleanerTest {
    @Test
    public void cleansChainUpToTrustedRoot() throws Exception {
        // certificateAuthority(1) lets the root sign one CA below it; the intermediate's 0 allows
        // none below it.
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(1).build();
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).signedBy(root).build();
        HeldCertificate leaf = new HeldCertificate.Builder().signedBy(ca).build();
        HeldCertificate stray = new HeldCertificate.Builder().build();
        CertificateChainCleaner cleaner = CertificateChainCleaner.Companion.buildCleaner(
                new HandshakeCertificates.Builder().addTrustedCertificate(root.certificate()).build().trustManager());
        // The stray certificate is dropped and the root, never sent in the chain, is appended from
        // the trust manager, giving leaf, CA, root.
        assertEquals(List.of(leaf.certificate(), ca.certificate(), root.certificate()),
                cleaner.clean(List.of(leaf.certificate(), stray.certificate(), ca.certificate()), "example.com"));
    }
}
