/*
 * Builds a Gravatar avatar URL from the MD5 hex of the trimmed, lower-cased address, asking for
 * 200 px; a null address gives null.
 */
package com.pellalia;

import org.apache.commons.codec.digest.DigestUtils;

import java.util.Locale;

/**
 * Gravatar: the avatar image URL for an e-mail address (an identicon when it has none).
 */
class GravatarAPI {
    static String getAvatarURL(String email) {
        if (email == null) return null;
        return "https://www.gravatar.com/avatar/" + DigestUtils.md5Hex(email.trim().toLowerCase(Locale.US)) + "?s=200&d=identicon";
    }
}
