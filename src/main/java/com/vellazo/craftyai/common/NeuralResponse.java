/*
 * Holds one reply from an AI provider and builds it from a chat-completion JSON payload.
 * fromChatCompletion reads the first choice's message content. If the trimmed content is a JSON
 * object with a response or answer key, Gson binds it onto these fields; any other non-blank text
 * becomes both answer and response. getAnswer and getAction then choose between the paired fields.
 */
package com.vellazo.craftyai.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class NeuralResponse {
    public String answer;
    public String response;
    public String action;
    @SerializedName("action_trigger")
    public String actionTrigger;
    public String source;
    @SerializedName("tokens_used")
    public int tokensUsed;

    /**
     * Uses response when it is non-empty and otherwise falls back to answer, which may itself be
     * null.
     */
    public String getAnswer() {
        return response != null && !response.isEmpty() ? response : answer;
    }

    /**
     * actionTrigger wins over action. The literal string null, in any case, counts as absent, so
     * {"action":"NULL"} yields null.
     */
    public String getAction() {
        if (actionTrigger != null && !actionTrigger.isEmpty() && !"null".equalsIgnoreCase(actionTrigger)) return actionTrigger;
        if (action != null && !action.isEmpty() && !"null".equalsIgnoreCase(action)) return action;
        return null;
    }

    public static NeuralResponse fromChatCompletion(String payload) {
        JsonObject root = JsonParserAdapter.parse(payload).getAsJsonObject();
        JsonArray choices = root.getAsJsonArray("choices");
        if (choices == null || choices.size() == 0) throw new IllegalArgumentException("Empty provider response");
        JsonObject message = choices.get(0).getAsJsonObject().getAsJsonObject("message");
        JsonElement content = message.get("content");
        // Missing, non-string or blank content is rejected with the same message as a payload with
        // no choices.
        if (content == null || !content.isJsonPrimitive() || !content.getAsJsonPrimitive().isString() || content.getAsString().trim().isEmpty()) {
            throw new IllegalArgumentException("Empty provider response");
        }
        String value = content.getAsString();
        if (value.trim().startsWith("{")) {
            JsonElement parsedContent;
            try {
                parsedContent = JsonParserAdapter.parse(value);
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException("Invalid structured response");
            }
            // An object with neither key, such as {"x":1}, is not an error: it falls through and
            // is returned verbatim as plain text.
            if (parsedContent.isJsonObject() && (parsedContent.getAsJsonObject().has("response") || parsedContent.getAsJsonObject().has("answer"))) {
                NeuralResponse parsed = new Gson().fromJson(parsedContent, NeuralResponse.class);
                if (parsed.getAnswer() == null || parsed.getAnswer().trim().isEmpty()) throw new IllegalArgumentException("Empty structured response");
                return parsed;
            }
        }
        NeuralResponse response = new NeuralResponse();
        response.answer = value;
        response.response = value;
        return response;
    }
}
