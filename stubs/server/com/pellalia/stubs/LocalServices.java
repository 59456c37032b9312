// Local replacement server (stand-in for the outside web services the app calls, and the Mono cloud):
// plain HTTP on 127.0.0.1:80 and HTTPS on :443, dispatching on the Host header; Subsonic on its own port.
// Usage: LocalServices <keystore.p12> <password> [subsonicPort]
package com.pellalia.stubs;

import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;

public class LocalServices {
    /** Host name -> service; each service file registers its hosts in {@link #register}. */
    static final Map<String, Service> HOSTS = new HashMap<>();

    static void register() {
        // filled by the service files, e.g. HOSTS.put("ws.audioscrobbler.com", new LastFm());
    }

    public static void main(String[] args) throws Exception {
        register();
        char[] pass = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.port", 80)), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("https.port", 443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", LocalServices::dispatch);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("local services ready");
    }

    static void dispatch(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Service svc = HOSTS.get(host);
            byte[] body = readAll(ex.getRequestBody());
            Service.Reply r = svc == null ? null : svc.handle(ex.getRequestMethod(), host,
                    ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()), body);
            if (r == null) r = new Service.Reply(404, "text/plain", ("no such thing: " + host + ex.getRequestURI()).getBytes());
            ex.getResponseHeaders().set("Content-Type", r.contentType);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) ex.getResponseBody().write(r.body);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] b = String.valueOf(e).getBytes();
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    public static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
