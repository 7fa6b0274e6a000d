/*
 * Indexes CA certificates by subject name so OkHttp can find the trusted certificate that issued a
 * given one. The constructor groups the certificates into insertion-ordered sets per subject;
 * lookup takes the certificate's issuer name, then tries each CA of that name by checking the
 * signature against its public key. Two indexes are equal when their maps hold the same groups.
 */
package app.security;

import kotlin.jvm.internal.Intrinsics;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import okhttp3.internal.tls.TrustRootIndex;

public final class TrustedCertificateIndex implements TrustRootIndex {
    private final Map index;

    public TrustedCertificateIndex(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        Map<X500Principal, Set<X509Certificate>> certsBySubject = new LinkedHashMap();

        for (X509Certificate caCert : caCerts) {
            X500Principal subjectPrincipal = caCert.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(subjectPrincipal, "caCert.subjectX500Principal");
            Set existingCerts;
            Set subjectCerts;
            // Several CAs may share a subject, such as an old and a new key under one name; a
            // repeat of the same certificate is absorbed by the set.
            if ((existingCerts = certsBySubject.get(subjectPrincipal)) == null) {
                subjectCerts = new LinkedHashSet();
                certsBySubject.put(subjectPrincipal, subjectCerts);
                existingCerts = subjectCerts;
            }

            subjectCerts = existingCerts;
            subjectCerts.add(caCert);
        }

        this.index = certsBySubject;
    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        Intrinsics.checkNotNullParameter(cert, "cert");
        X500Principal issuer = cert.getIssuerX500Principal();
        Set rootCandidates = (Set) this.index.get(issuer);
        // No CA has a subject matching the issuer, so this index cannot vouch for the certificate.
        if (rootCandidates == null) {
            return null;
        } else {
            Iterator candidateIterator = rootCandidates.iterator();

            X509Certificate rootCandidate;
            do {
                if (!candidateIterator.hasNext()) {
                    return null;
                }

                rootCandidate = (X509Certificate) candidateIterator.next();

                // the first candidate whose key verifies the signature is the issuer
                try {
                    // Two CAs named CN=Root with keys K1 and K2, and a cert signed with K2: verify
                    // with K1 throws, the loop moves on, K2 verifies and the second CA is
                    // returned. Any exception, whether a wrong key or an unsupported algorithm,
                    // just rules that candidate out.
                    cert.verify(rootCandidate.getPublicKey());
                } catch (Exception e) {
                    continue;
                }
                break;
            } while (true);
            return rootCandidate;
        }
    }

    @Override
    public boolean equals(Object other) {
        // Compares map contents, so indexes built from the same certificates with the same
        // grouping are equal.
        return (other == this) || (other instanceof TrustedCertificateIndex && Intrinsics.areEqual(((TrustedCertificateIndex) other).index, this.index));
    }

    @Override
    public int hashCode() {
        return this.index.hashCode();
    }
}
