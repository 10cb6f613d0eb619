/*
 * Caps chat history, prompt and context text to fixed message and character limits. fit keeps at
 * most the last fifteen entries, cuts each content to 2,000 characters, drops null and blank
 * entries, and rebuilds each as a two-key map. turnCount counts the user entries in fit's result.
 * Prompt and context are cut independently by clamp, which truncates by char count.
 */
package com.vellazo.craftyai.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clamps conversation history and dependent text (prompt, context) independently.
 */
public final class ConversationBudget {

    public static final int MAX_HISTORY_MESSAGES = 15;
    public static final int MAX_MESSAGE_CHARS = 2_000;
    public static final int MAX_PROMPT_CHARS = 5_000;
    public static final int MAX_CONTEXT_CHARS = 10_000;

    private ConversationBudget() {
    }

    /**
     * Returns a sanitised, capped copy of at most the last {@link #MAX_HISTORY_MESSAGES}
     * entries. Every returned {@code content} is guaranteed to be non-blank and
     * within {@link #MAX_MESSAGE_CHARS}.
     */
    public static List<Map<String, String>> fit(List<Map<String, String>> history) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        if (history == null || history.isEmpty()) {
            return out;
        }
        int begin = history.size() - MAX_HISTORY_MESSAGES;
        if (begin < 0) {
            begin = 0;
        }
        // When older entries are dropped and the window opens on an assistant reply, that reply is
        // skipped too. With 20 messages, begin is 5; if entry 5 is an assistant reply, 14 entries
        // remain.
        if (begin > 0 && begin < history.size()) {
            if ("assistant".equals(role(history.get(begin)))) {
                begin++;
            }
        }
        for (int i = begin; i < history.size(); i++) {
            Map<String, String> message = history.get(i);
            if (message == null) {
                continue;
            }
            String content = message.get("content");
            if (content == null) {
                content = "";
            }
            // Content is clamped before the blank test, so whitespace-only content is dropped.
            content = clamp(content, MAX_MESSAGE_CHARS);
            if (content.trim().isEmpty()) {
                continue;
            }
            Map<String, String> entry = new HashMap<String, String>(2);
            // Any role other than assistant, including null, is stored as user.
            entry.put("role", role(message));
            entry.put("content", content);
            out.add(entry);
        }
        return out;
    }

    public static int turnCount(List<Map<String, String>> history) {
        int turns = 0;
        for (Map<String, String> message : fit(history)) {
            if ("user".equals(message.get("role"))) {
                turns++;
            }
        }
        return turns;
    }

    public static String fitPrompt(String prompt) {
        return clamp(prompt == null ? "" : prompt, MAX_PROMPT_CHARS);
    }

    public static String fitContext(String context) {
        return clamp(context == null ? "" : context, MAX_CONTEXT_CHARS);
    }

    public static String clamp(String value, int limit) {
        if (value == null) {
            return "";
        }
        if (value.length() <= limit) {
            return value;
        }
        return value.substring(0, limit);
    }

    private static String role(Map<String, String> message) {
        String role = message.get("role");
        return "assistant".equals(role) ? "assistant" : "user";
    }
}
