/*
 * Abstract certificate chain cleaner with a static Companion whose buildCleaner wraps the cleaner
 * that OkHttp's current Platform builds for a given trust manager. clean passes the chain and
 * hostname straight through, returning that cleaner's result or its SSLPeerUnverifiedException.
 */
package app.security;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;

public abstract class CertificateChainCleaner {
   /**
    * Built through the marker constructor with null, which only delegates to the private one.
    */
   public static final Companion Companion = new Companion(null);

   public abstract List clean(List chain, String hostname) throws SSLPeerUnverifiedException;

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final CertificateChainCleaner buildCleaner(X509TrustManager trustManager) {
         // Throws at once for a null trust manager instead of failing later inside the platform
         // call.
         Intrinsics.checkNotNullParameter(trustManager, "trustManager");
         // okhttp 3.14.9's platform builds its own cleaner; this one hands the chain on to it.
         okhttp3.internal.tls.CertificateChainCleaner cleaner = Platform.get().buildCertificateChainCleaner(trustManager);
         return new CertificateChainCleaner() {
            @Override
            public List clean(List chain, String hostname) throws SSLPeerUnverifiedException {
               return cleaner.clean(chain, hostname);
            }
         };
      }
   }
}
