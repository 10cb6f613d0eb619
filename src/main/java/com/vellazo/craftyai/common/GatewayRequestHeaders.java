package com.vellazo.craftyai.common;

import java.net.HttpURLConnection;

/**
 * Holds the CraftyAI gateway's chat-completions URL and sets the headers that tell the gateway
 * which client and session a request comes from. {@link #setGatewayUrl(String)} redirects it.
 */
public final class GatewayRequestHeaders {

    private static final String DEFAULT_GATEWAY_URL = "http://127.0.0.1:8787/v1/chat/completions";

    private static volatile String gatewayUrl = DEFAULT_GATEWAY_URL;

    private GatewayRequestHeaders() {
    }

    /** Sets the gateway URL; null or blank values are ignored. */
    public static void setGatewayUrl(String url) {
        if (url == null || url.trim().isEmpty()) return;
        gatewayUrl = url.trim();
    }

    public static String getGatewayUrl() {
        return gatewayUrl;
    }

    public static void apply(HttpURLConnection connection, String clientType, String sessionId) {
        connection.setRequestProperty("X-CraftyAI-Client", clientType);
        if (sessionId != null && !sessionId.trim().isEmpty()) {
            connection.setRequestProperty("X-CraftyAI-Session", sessionId.trim());
        }
    }
}
