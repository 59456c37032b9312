/*
 * Builds one X509TrustManager from two sets: the platform's default trust managers (from a null
 * KeyStore) and those built from the given KeyStore. A check tries each manager in turn and
 * succeeds at the first one that accepts; if every manager rejects, the last rejection is
 * rethrown. getAcceptedIssuers joins the issuers of all managers.
 */
package com.pellalia;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain when the platform's trust or the given key store's trust accepts it.
 */
class CompositeX509TrustManager implements X509TrustManager {
    private final List<X509TrustManager> _managers;

    private CompositeX509TrustManager(List<X509TrustManager> managers) {
        _managers = managers;
    }

    static TrustManager[] getTrustManagers(KeyStore keyStore) throws Exception {
        List<X509TrustManager> managers = new ArrayList<>();
        // Order matters: null (the system store) comes first, so its managers are tried before
        // those of the given store.
        for (KeyStore ks : new KeyStore[]{null, keyStore}) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            for (TrustManager tm : tmf.getTrustManagers())
                if (tm instanceof X509TrustManager) managers.add((X509TrustManager) tm);
        }
        // A single wrapper in an array, the shape SSLContext.init takes.
        return new TrustManager[]{new CompositeX509TrustManager(managers)};
    }

    private interface Check { void run(X509TrustManager m) throws CertificateException; }

    private void _anyAccepts(Check check) throws CertificateException {
        // With no managers the loop never runs, and this placeholder exception is thrown.
        CertificateException last = new CertificateException("no trust manager");
        for (X509TrustManager m : _managers) {
            try { check.run(m); return; } catch (CertificateException e) { last = e; }
        }
        throw last;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        _anyAccepts(m -> m.checkClientTrusted(chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        _anyAccepts(m -> m.checkServerTrusted(chain, authType));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> all = new ArrayList<>();
        // Issuers that appear in both stores are listed twice.
        for (X509TrustManager m : _managers) for (X509Certificate c : m.getAcceptedIssuers()) all.add(c);
        return all.toArray(new X509Certificate[0]);
    }
}
