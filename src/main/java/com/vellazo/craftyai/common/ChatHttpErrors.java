/*
 * Turns an HTTP status and an optional response body into a chat error message for the user. The
 * body is lowercased and searched for keywords, but only for 401/403 and 429, to tell specific
 * account or quota states apart. 408/504 and 502/503 are mapped by code alone. Any other status
 * gets a generic message that includes the number.
 */
package com.vellazo.craftyai.common;

import java.util.Locale;

public final class ChatHttpErrors {
    private ChatHttpErrors() {
    }

    public static String message(int status, String body) {
        // A null body becomes empty, so every keyword check fails and the generic auth or
        // rate-limit message is used. Locale.ROOT keeps the lowercasing independent of the default
        // locale.
        String details = body == null ? "" : body.toLowerCase(Locale.ROOT);
        if (status == 401 || status == 403) {
            // The suspended/revoked check runs first, so a body containing both "revoked" and
            // "paused" yields the suspended message.
            if (details.contains("suspended") || details.contains("revoked")) {
                return "CraftyAI access is suspended or revoked. Contact your server owner or support.";
            }
            if (details.contains("paused") || details.contains("inactive")) {
                return "CraftyAI access is paused. Contact your server owner or support.";
            }
            return "CraftyAI authentication failed. Check connection settings (M key).";
        }
        if (status == 429) {
            if (details.contains("daily request limit exceeded")) {
                return "CraftyAI daily request limit reached. Try again after the reset.";
            }
            if (details.contains("daily token limit exceeded")) {
                return "CraftyAI daily token limit reached. Try again after the reset.";
            }
            return "Too many CraftyAI requests. Please wait before trying again.";
        }
        if (status == 408 || status == 504) {
            return "CraftyAI service timed out. Please try again.";
        }
        if (status == 502 || status == 503) {
            return "CraftyAI service is temporarily unavailable. Please try again shortly.";
        }
        return "CraftyAI request failed (HTTP " + status + "). Please try again later.";
    }
}
