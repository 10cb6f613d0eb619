/*
 * Unit tests for the chat side: parsing chat-completion replies, trimming history and prompts to
 * the budget, the per-player chat session's token and status rules, and the wording of HTTP
 * errors.
 */
package com.vellazo.craftyai.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class ChatTest {
    /**
     * Wraps the given JSON value, inserted as is, into the smallest chat-completions body. Callers
     * must pass a quoted JSON string.
     */
    private static String reply(String content) {
        return "{\"choices\":[{\"message\":{\"content\":" + content + "}}]}";
    }

    @Test
    void readsPlainAndStructuredReplies() {
        NeuralResponse plain = NeuralResponse.fromChatCompletion(reply("\"Use a furnace.\""));
        assertEquals("Use a furnace.", plain.getAnswer());
        assertNull(plain.getAction());
        // Here the content is a JSON string that itself holds a JSON object with response, action
        // and action_trigger. The answer and the action are read from that inner object.
        NeuralResponse structured = NeuralResponse.fromChatCompletion(
                reply("\"{\\\"response\\\":\\\"Day it is.\\\",\\\"action\\\":\\\"TIME_DAY\\\",\\\"action_trigger\\\":\\\"null\\\"}\""));
        assertEquals("Day it is.", structured.getAnswer());
        assertEquals("TIME_DAY", structured.getAction());
        // A reply with no choices, or with a blank response, is rejected with an exception rather
        // than an empty answer.
        assertThrows(IllegalArgumentException.class, () -> NeuralResponse.fromChatCompletion("{\"choices\":[]}"));
        assertThrows(IllegalArgumentException.class, () -> NeuralResponse.fromChatCompletion(reply("\"{\\\"response\\\":\\\" \\\"}\"")));
    }

    @Test
    void fitsHistoryToTheBudget() {
        // Twenty messages with alternating roles. Message 18 is 3000 characters of 'x' and message
        // 19 is a single space.
        List<Map<String, String>> history = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            Map<String, String> message = new HashMap<>();
            message.put("role", i % 2 == 0 ? "user" : "assistant");
            message.put("content", i == 19 ? " " : i == 18 ? new String(new char[3000]).replace('\0', 'x') : "m" + i);
            history.add(message);
        }
        List<Map<String, String>> fitted = ConversationBudget.fit(history);
        // The expected result keeps messages 6 to 18, which is 13 messages. The blank last message
        // is dropped, and the long one is cut to MAX_MESSAGE_CHARS.
        assertEquals(13, fitted.size());
        assertEquals("m6", fitted.get(0).get("content"));
        assertEquals(ConversationBudget.MAX_MESSAGE_CHARS, fitted.get(12).get("content").length());
        assertEquals(7, ConversationBudget.turnCount(history));
        // A 6000-character prompt is cut to exactly MAX_PROMPT_CHARS.
        assertEquals(ConversationBudget.MAX_PROMPT_CHARS, ConversationBudget.fitPrompt(new String(new char[6000])).length());
    }

    @Test
    void keepsTheChatSessionOfOnePlayerAndWorld() {
        AtomicLong nanos = new AtomicLong();
        // The session reads time from the injected counter, so the elapsed time in the status text
        // is controlled by the test.
        ClientChatSession session = new ClientChatSession(nanos::get);
        // begin returns -1 while no player and world are bound, and again while a request is
        // already running.
        assertEquals(-1L, session.begin("hello", true));
        Object player = new Object();
        session.bind(player, "world");
        long token = session.begin("  hello  ", true);
        assertEquals(-1L, session.begin("again", true));
        assertEquals("Thinking.", session.status());
        nanos.set(16_000_000_000L);
        // Sixteen seconds into a request, the status switches to the "Still thinking" form with
        // the seconds shown.
        assertEquals("Still thinking.. (16s)", session.status());
        // The copy text shows the trimmed question and drops the section-sign colour code from the
        // reply.
        session.finish(token, "\u00a7aHi!", true);
        assertEquals("You: hello\n\nCraftyAI: Hi!\n\n", session.copyText());
        long cancelled = session.begin("more", false);
        // After cancel, finishing with the old token adds no reply. The transcript ends with the
        // stopped status.
        session.cancel();
        session.finish(cancelled, "late", true);
        assertEquals("Status: Stopped. No further actions will run.", session.copyText().trim().replaceAll("(?s).*\n\n", ""));
        // Binding the same player to another world starts with an empty message list.
        session.bind(player, "nether");
        assertEquals(0, session.messages().size());
    }

    @Test
    void explainsHttpErrors() {
        // The error text is chosen from the status code and, for 403 and 429, from words in the
        // response body. Other codes fall back to a generic message that names the code.
        assertEquals("CraftyAI access is suspended or revoked. Contact your server owner or support.",
                ChatHttpErrors.message(403, "Key REVOKED"));
        assertEquals("CraftyAI authentication failed. Check connection settings (M key).", ChatHttpErrors.message(401, null));
        assertEquals("CraftyAI daily token limit reached. Try again after the reset.",
                ChatHttpErrors.message(429, "daily token limit exceeded"));
        assertEquals("CraftyAI service timed out. Please try again.", ChatHttpErrors.message(504, ""));
        assertEquals("CraftyAI service is temporarily unavailable. Please try again shortly.", ChatHttpErrors.message(503, ""));
        assertEquals("CraftyAI request failed (HTTP 500). Please try again later.", ChatHttpErrors.message(500, ""));
    }
}
