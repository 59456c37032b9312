/*
 * Opens HTTP(S) connections to a Subsonic server and other media hosts, reads JSON bodies, and
 * decides which hosts TLS connections may reach. getJSON_SSL calls getFinalConnection, which
 * installs SubsonicHostNameVerifier as the process-wide default. It then opens the URL, through
 * _getConnection and a certificate-backed socket factory when a certificate asset name is given,
 * and follows one Location redirect itself. That redirect step writes the static resolved-host
 * fields and the verifier reads them, so a redirected Subsonic host passes later handshakes.
 */
package com.pellalia;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class SslUtils
{
    /**
     * Host a Subsonic URL redirected to over HTTPS; set by getFinalConnection only while null and
     * cleared by resetSubsonicResolvedHost.
     */
    private static String _resolvedSubsonicHost;
    /**
     * Holds the last non-null resolved host after a reset, so connections to it still verify.
     */
    private static String _priorResolvedSubsonicHost;
    /**
     * Captured when the class initialises, which happens before getFinalConnection's body replaces
     * the default with SubsonicHostNameVerifier, so delegating to it does not route back into this
     * class's verifier.
     */
    private static final HostnameVerifier _platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Matches the domain itself or any subdomain: for domain "b.org", both "b.org" and "a.b.org"
     * match, while "ab.org" does not because a dot must precede the domain.
     */
    private static boolean _matchesDomain(String host, String domain)
    {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Shared verifier that admits the resolved Subsonic hosts, the configured server and its
     * subdomains, and hosts under a fixed domain list that also pass the platform check.
     */
    private static class SubsonicHostNameVerifier implements HostnameVerifier {
        private static SubsonicHostNameVerifier instance;

        protected SubsonicHostNameVerifier()
        {
        }

        public static SubsonicHostNameVerifier getInstance()
        {
            if (instance == null) {
                instance = new SubsonicHostNameVerifier();
            }

            return instance;
        }

        /**
         * Checks in order: an exact match with the current or prior resolved host, then a domain
         * match with the configured server, both accepted without the platform verifier. Otherwise
         * it checks the fixed list plus any MusicBrainz site, where the first matching domain
         * decides and the platform verifier must accept the session. A null or empty host gives
         * false with no toast.
         */
        private Boolean _isKnownHost(String host, SSLSession session)
        {
            Boolean out = false;

            if (host != null && host.isEmpty() == false) {
                String[] knownDomains = {"app-backend.example", "spotify.com", "scdn.co", "itunes.apple.com",
                        "googleapis.com", "soundcloud.com", "sndcdn.com",
                        "fanburst.com", "hypem.com", "hypem.net", "img-fanburst.freetls.fastly.net",
                        "akamaized.net", "gstatic.com", "i.ytimg.com", "azure.com",
                        "music-api.musikki.com", "api.twitter.com", "mzstatic.com", "iheart.com",
                        "google-analytics.com", "gettyimages.com", "spin.com",
                        "fbcdn.net", "fbsbx.com", "facebook.com", "wikimedia.org", "guim.co.uk",
                        "billboard.com", "mb-mirror.example", "musicbrainz.org",
                        "musicbrainz-mirror.eu", "nyt.com", "google.co.uk", "googlevideo.com", "youtube.com",
                        "ytimg.com", "maps.google.com", "songkick.com", "audioscrobbler.com",
                        "coverartarchive.org", "archive.org"};

                String subServer = MonoSubsonic.getSubServer();

                if (host.equals(_resolvedSubsonicHost) || host.equals(_priorResolvedSubsonicHost)) {
                    out = true;
                } else if (subServer != null && subServer.isEmpty() == false && _matchesDomain(host, subServer)) {
                    out = true;
                } else {
                    List<String> domains = new ArrayList<String>();
                    domains.addAll(Arrays.asList(knownDomains));

                    String site = MusicBrainz.getSite();
                    if (site != null && site.isEmpty() == false) {
                        domains.add(site);
                    }

                    for (String domain : domains) {
                        if (_matchesDomain(host, domain)) {
                            out = _platformHostnameVerifier != null && _platformHostnameVerifier.verify(host, session);
                            break;
                        }
                    }
                }

                if (out == false) {
                    MonoContext.toastThis("Connection to\n" + host + "\n unauthorized");
                }
            }
            return out;
        }

        public boolean verify(String hostname, SSLSession session) {
            return _isKnownHost(hostname, session);
        }
    }

    /**
     * Moves the current resolved host into the prior slot and clears it, so the next redirected
     * Subsonic request records a new host while the old one still verifies; a reset while current
     * is null keeps the prior value.
     */
    public static void resetSubsonicResolvedHost()
    {
        if (_resolvedSubsonicHost != null) {
            _priorResolvedSubsonicHost = _resolvedSubsonicHost;
        }

        _resolvedSubsonicHost = null;
    }

    /**
     * Builds a TLS context whose trust managers come from the keystore holding the asset
     * certificate; any failure becomes a RuntimeException that passes through _getConnection to
     * getFinalConnection's catch.
     */
    private static SSLContext getSslContextForCertificateFile(Context context, String fileName) {
        try {
            KeyStore keyStore = getKeyStore(context, fileName);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, CompositeX509TrustManager.getTrustManagers(keyStore), null);
            return sslContext;
        } catch (Exception e) {
            throw new RuntimeException("Error during creating SslContext for certificate from assets");
        }
    }

    /**
     * Reads one X.509 certificate from the app assets into an empty in-memory keystore of the
     * platform's default type under alias "ca". A parse error is only printed and leaves the
     * certificate null; failing to open the asset or build the store is logged and yields null.
     */
    private static KeyStore getKeyStore(Context context, String fileName) {
        KeyStore keyStore = null;
        String logTag = "SslUtilsAndroid";

        try {
            AssetManager assetManager = context.getAssets();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = assetManager.open(fileName);
            Certificate ca = null;

            try {
                ca = cf.generateCertificate(caInput);

                if (ca != null)
                    Log.d(logTag, "ca=" + ((X509Certificate) ca).getSubjectDN());
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                caInput.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
        } catch (Exception e) {
            Log.e(logTag, "Error during getting keystore", e);
        }

        return keyStore;
    }

    /**
     * For a non-null certificate name, builds the socket factory and also makes it the default for
     * every HttpsURLConnection created afterwards in the process; a null name returns null and
     * leaves the defaults untouched.
     */
    private static SSLSocketFactory handleCertificate(String subCertificateName, String urlName) {
        SSLSocketFactory out = null;

        if (subCertificateName != null) {
            Context context = MonoApp.getApp();
            SSLContext sslContext = getSslContextForCertificateFile(context, subCertificateName);
            out = sslContext.getSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(out);
        }

        return out;
    }

    /**
     * Casts the opened connection to HttpsURLConnection, so callers pass only https URLs. When a
     * certificate name is given, the connection uses that factory. An IOException while opening
     * yields null.
     */
    public static HttpURLConnection _getConnection(URL url, String subCertificateName) {
        HttpsURLConnection out = null;

        try {
            SSLSocketFactory sslFactory = handleCertificate(subCertificateName, url.getHost());
            out = (HttpsURLConnection) url.openConnection();

            if (out != null && sslFactory != null) {
                out.setSSLSocketFactory(sslFactory);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Returns the input unchanged for https; for other schemes it opens a connection and returns
     * its Location header when present, else the input. Null or empty input, or any exception,
     * gives null.
     */
    public static String getFinalUrl(String current) {
        String out = null;

        if (current != null && current.isEmpty() == false) {
            HttpURLConnection.setFollowRedirects(true);

            try{
                URL url = new URL(current);
                if (url.getProtocol().toLowerCase().equals("https")) {
                    out = current;
                } else {
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    out = con.getHeaderField("location");
                    if (out == null) {
                        out = current;
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return out;
    }

    /**
     * True only when getFinalUrl's result parses as an https URL; a result the URL constructor
     * rejects leaves false.
     */
    public static Boolean isReallySSL(String current) {
        Boolean out = false;

        String real = getFinalUrl(current);

        try {
            URL url = new URL(real);
            if (url.getProtocol().toLowerCase().equals("https")) {
                out = true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return out;
    }

    private static String _getHostFromUrl(String url)
    {
        String out = null;

        if (url != null && url.isEmpty() == false) {
            String[] pieces = url.split("//");
            if (pieces != null && pieces.length > 1) {
                pieces = pieces[1].split("/");
                if (pieces != null && pieces.length > 0) {
                    out = pieces[0];
                }

                if (out != null) {
                    pieces = out.split(":");
                    if (pieces != null) {
                        out = pieces[0];
                    }
                }
            }
        }

        return (out);
    }

    /**
     * Returns a connection after at most one redirect handled here: reading the Location header
     * sends the request, and a target differing from the input gets a fresh connection without
     * timeouts. Any exception is printed and whatever connection was opened so far, possibly null,
     * is returned.
     */
    public static HttpURLConnection getFinalConnection(String current, String subCertificateName) {
        HttpURLConnection out = null;

        HttpURLConnection.setFollowRedirects(true);
        HttpsURLConnection.setDefaultHostnameVerifier(SubsonicHostNameVerifier.getInstance());

        try {
            String confirmedHost;
            Boolean subServerObtained = false;
            confirmedHost = _getHostFromUrl(current);
            if (confirmedHost != null) {
                subServerObtained = confirmedHost.equals(MonoSubsonic.getSubServer());
            }

            URL url = new URL(current);
            if (url.getProtocol().toLowerCase().equals("https")) {
                out = _getConnection(url, subCertificateName);
            } else {
                out = (HttpURLConnection) url.openConnection();
            }

            out.setReadTimeout(20000);
            out.setConnectTimeout(3000);
            String urlDirectLink = out.getHeaderField("location");
            if (urlDirectLink != null && urlDirectLink.equals(current) == false) {
                URL directUrl = new URL(urlDirectLink);
                if (directUrl.getProtocol().toLowerCase().equals("https")) {
                    // Only the first HTTPS redirect from the configured server is recorded, since
                    // the exact-host check above set subServerObtained; later redirects leave the
                    // stored host until a reset.
                    if (_resolvedSubsonicHost == null && subServerObtained) {
                        _resolvedSubsonicHost = _getHostFromUrl(urlDirectLink);
                    }
                    out = _getConnection(directUrl, subCertificateName);
                } else {
                    out = (HttpURLConnection) directUrl.openConnection();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Fetches a URL through getFinalConnection and returns its body with line breaks dropped; a
     * null connection ends in the outer catch with an empty string. SSL, protocol and timeout
     * errors while reading are toasted, other I/O errors only printed, and lines read before an
     * error are still returned.
     */
    public static String getJSON_SSL(String url, String subCertificateName) {
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        String line;

        try {
            final HttpURLConnection con = getFinalConnection(url, subCertificateName);
            // Set again because a connection replaced after a redirect carries no timeouts from
            // getFinalConnection.
            con.setReadTimeout(20000);
            con.setConnectTimeout(3000);

            con.connect();

            // The specific catches precede IOException because SSLException and
            // SocketTimeoutException extend it, and a later catch for a subclass would be
            // unreachable.
            try {
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

            } catch (SSLException ssle) {
                final String msg = "SSL Exception: " + ssle.getMessage();
                MonoContext.toastThis(MonoApp.getApp(), msg, 0);
                ssle.printStackTrace();
            } catch (ProtocolException pe) {
                final String msg = "Protocol Exception: " + pe.getMessage();
                MonoContext.toastThis(MonoApp.getApp(), msg, 0);
                pe.printStackTrace();
            } catch (SocketTimeoutException ste) {
                final String msg = "Timeout Exception: " + ste.getMessage();
                MonoContext.toastThis(MonoApp.getApp(), msg, 0);
                ste.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder.toString();
    }
}
