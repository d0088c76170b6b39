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
    public static boolean disabled = false;
    private X509TrustManager trustManager;

    // Decodes the obfuscated string table
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] cArr = encoded[n].toCharArray();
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
                cArr[i] = (char) (key ^ cArr[i]);
                i++;
            } while (i < cArr.length);
            decoded[n] = new String(cArr).intern();
        }
        strings = decoded;
    }

    public CertTrustManager() {
        try {
            CertificateFactory instance = CertificateFactory.getInstance(strings[4]);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(strings[6].getBytes());
            X509Certificate x509Certificate = (X509Certificate) instance.generateCertificate(byteArrayInputStream);
            byteArrayInputStream.close();
            KeyStore.TrustedCertificateEntry trustedCertificateEntry = new KeyStore.TrustedCertificateEntry(x509Certificate);
            KeyStore instance2 = KeyStore.getInstance(KeyStore.getDefaultType());
            instance2.load(null, null);
            instance2.setEntry(strings[5], trustedCertificateEntry, null);
            TrustManagerFactory instance3 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            instance3.init(instance2);
            for (TrustManager trustManager : instance3.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    this.trustManager = (X509TrustManager) trustManager;
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkClientTrusted(X509Certificate[] x509CertificateArr, String str) {
        Logger.trace(strings[1], strings[3]);
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkServerTrusted(X509Certificate[] x509CertificateArr, String str) throws CertificateException {
        Logger.trace(strings[1], strings[0]);
        if (x509CertificateArr == null || x509CertificateArr.length == 0) {
            throw new CertificateException(strings[2]);
        } else if (x509CertificateArr[0] != null) {
            x509CertificateArr[0].checkValidity();
        }
        // Verify the chain against the pinned certificate
        if (this.trustManager == null) {
            throw new CertificateException("trust manager unavailable");
        }
        this.trustManager.checkServerTrusted(x509CertificateArr, str);
    }

    @Override // javax.net.ssl.X509TrustManager
    public final X509Certificate[] getAcceptedIssuers() {
        Logger.trace(strings[1], strings[7]);
        return this.trustManager.getAcceptedIssuers();
    }

    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String str, SSLSession sSLSession) {
        return !disabled && HttpsURLConnection.getDefaultHostnameVerifier().verify(str, sSLSession);
    }
}
