// Local replacement services (stand-in for the outside web services the app calls): one handler per service.
package com.pellalia.stubs;

import java.util.Map;

public interface Service {
    /** Answers one request; path excludes the query; query holds the decoded parameters. Null: not found. */
    Reply handle(String method, String host, String path, Map<String, String> query, byte[] body) throws Exception;

    final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }
}
