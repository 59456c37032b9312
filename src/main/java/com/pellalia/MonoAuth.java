/*
 * Holds the OAuth scope list, which asks for read-only YouTube access.
 */
package com.pellalia;

public class MonoAuth {
    static final String[] SCOPES = { "https://www.googleapis.com/auth/youtube.readonly" };
}
