package app.security;

import runtime.ConstructorMarker;
import runtime.NullChecks;

import java.util.List;

import javax.net.ssl.X509TrustManager;

import platform.Platform;

/**
 * Reduces a presented certificate chain for a hostname. Platform code builds the concrete cleaner.
 */
public abstract class CertificateChainCleaner {
   public static final Companion Companion = new Companion((ConstructorMarker) null);

   public abstract List clean(List chain, String hostname);

   public static final class Companion {
      private Companion() {
      }

      public Companion(ConstructorMarker marker) {
         this();
      }

      public final CertificateChainCleaner buildCleaner(X509TrustManager trustManager) {
         // A null trust manager fails here, before the platform is consulted.
         NullChecks.checkNotNullParameter(trustManager, "trustManager");
         return Platform.Companion.get().buildCertificateChainCleaner(trustManager);
      }
   }
}
