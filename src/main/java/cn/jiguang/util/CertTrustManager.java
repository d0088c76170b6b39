/*
 * Builds a TLS trust manager and hostname verifier that tie server trust to one certificate held
 * in the string table. The static block fills that table once per class load. The constructor then
 * parses one entry into an X.509 certificate, puts it alone in an in-memory key store and keeps
 * the platform trust manager built from it. checkServerTrusted checks the chain and the leaf's
 * dates before delegating to that manager. verify defers to the platform default unless the shared
 * disabled flag is set.
 */
package cn.jiguang.util;

import cn.jiguang.log.Logger;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CertTrustManager implements HostnameVerifier, X509TrustManager {
    private static final String[] strings;
    /**
     * Shared by every instance; when true, verify rejects every host.
     */
    public static boolean disabled = false;
    /**
     * Stays null if the constructor fails, in which case checkServerTrusted throws.
     */
    private X509TrustManager trustManager;

    // Decodes the obfuscated string table
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Each character is XORed with one of five keys picked by its position modulo 5, so
        // positions 0, 5 and 10 share a key, and position 7 uses the key in case 2.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 102;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 106;
                        break;
                    default:
                        key = 79;
                        break;
                }
                chars[i] = (char) (key ^ chars[i]);
                i++;
            } while (i < chars.length);
            // Interned so equal table entries share one instance.
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    public CertTrustManager() {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(strings[4]);
            ByteArrayInputStream certificateInput = new ByteArrayInputStream(strings[6].getBytes());
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(certificateInput);
            certificateInput.close();
            KeyStore.TrustedCertificateEntry trustedCertificateEntry = new KeyStore.TrustedCertificateEntry(certificate);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null input initializes an empty store, so the certificate added next is
            // its only entry.
            keyStore.load(null, null);
            keyStore.setEntry(strings[5], trustedCertificateEntry, null);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers this factory produces accept only chains that lead to the
            // certificates in this store.
            trustManagerFactory.init(keyStore);
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    this.trustManager = (X509TrustManager) trustManager;
                    // Keeps the first X509 manager found and ignores any later ones.
                    return;
                }
            }
        } catch (Exception e) {
            // On failure the trust manager field is left null.
            e.printStackTrace();
        }
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Only writes a trace entry and never throws.
        Logger.trace(strings[1], strings[3]);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Logger.trace(strings[1], strings[0]);
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[2]);
        } else if (chain[0] != null) {
            // Throws if the leaf certificate is expired or not yet valid, before any chain
            // checking is done.
            chain[0].checkValidity();
        }
        // Verify the chain against the pinned certificate
        if (this.trustManager == null) {
            throw new CertificateException("trust manager unavailable");
        }
        this.trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        Logger.trace(strings[1], strings[7]);
        return this.trustManager.getAcceptedIssuers();
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // Short-circuits: with disabled set, the default verifier is never consulted.
        return !disabled && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
