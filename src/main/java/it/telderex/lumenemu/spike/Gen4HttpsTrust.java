/*
 * Decides whether a server certificate chain, given as DER bytes, is trusted for a host given as
 * UTF-8 bytes, returning false rather than throwing on bad input or a failed check. The chain is
 * parsed and validated by the first X509 trust manager from a factory initialised with the
 * caller's key store or the platform defaults. The host is then matched by the default HTTPS
 * hostname verifier through a proxy SSLSession that exposes only the chain and the host.
 */
package it.telderex.lumenemu.spike;

import android.net.http.X509TrustManagerExtensions;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Checks a Gen4 server certificate chain and host name against the platform trust managers. */
final class Gen4HttpsTrust {
    private Gen4HttpsTrust() {}

    /**
     * A null key store makes the trust manager factory load the platform's default trust store.
     */
    static boolean verify(byte[] hostUtf8, byte[][] certificatesDer) {
        return verify(hostUtf8, certificatesDer, null);
    }

    static boolean verify(byte[] hostUtf8, byte[][] certificatesDer, KeyStore networkSecurityKeyStore) {
        if (hostUtf8 == null || hostUtf8.length == 0 || certificatesDer == null || certificatesDer.length == 0) return false;
        try {
            String host = new String(hostUtf8, StandardCharsets.UTF_8);
            // A host containing a NUL character is rejected outright.
            if (host.indexOf('\0') >= 0) return false;
            // Bracketed IPv6 literals such as [::1] are unwrapped to ::1, so the trust and
            // hostname checks see the bare address.
            if (host.startsWith("[") && host.endsWith("]")
                    && host.indexOf(':') >= 0) {
                host = host.substring(1, host.length() - 1);
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate[] chain = new X509Certificate[certificatesDer.length];
            for (int index = 0; index < chain.length; index++) {
                // chain[0] is taken as the leaf certificate; its key algorithm is later passed as
                // the authentication type.
                chain[index] = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(certificatesDer[index]));
            }
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(networkSecurityKeyStore);
            for (TrustManager manager : trustFactory.getTrustManagers()) {
                if (manager instanceof X509TrustManager trustManager) {
                    // Throws on an untrusted chain, which the catch turns into false; only the
                    // first X509 trust manager is consulted.
                    new X509TrustManagerExtensions(trustManager).checkServerTrusted(
                            chain, chain[0].getPublicKey().getAlgorithm(), host);
                    return HttpsURLConnection.getDefaultHostnameVerifier()
                            .verify(host, peerSession(host, chain));
                }
            }
        } catch (GeneralSecurityException | RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Answers only getPeerCertificates, with a copy of the chain, and getPeerHost. Any other call
     * from the verifier throws UnsupportedOperationException, which verify reports as false.
     */
    private static SSLSession peerSession(String host, X509Certificate[] chain) {
        return (SSLSession) Proxy.newProxyInstance(
                SSLSession.class.getClassLoader(), new Class<?>[] { SSLSession.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "getPeerCertificates" -> chain.clone();
                    case "getPeerHost" -> host;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
