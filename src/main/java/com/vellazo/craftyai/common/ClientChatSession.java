/*
 * Holds the client-side chat transcript and request state for one player/world binding, with every
 * public method synchronized on the instance. A request runs begin, then optionally notice or
 * resumeThinking, then finish or cancel. begin returns a token, and later calls carrying that
 * token are ignored once cancel, clear or a rebind has bumped the counter. The scope and
 * connection counters let queued notices and drafts from an earlier conversation or binding be
 * dropped. revision rises on every transcript change or clear, so a view can tell when to redraw.
 */
package com.vellazo.craftyai.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.LongSupplier;

public final class ClientChatSession {
    public static final int MAX_MESSAGES = 120;
    public static final int MAX_TRANSCRIPT_CHARS = 80_000;
    public static final int MAX_REPLY_CHARS = 16_000;
    private static final String[] THINKING_DOTS = {".", "..", "..."};

    public enum Role {YOU, CRAFTY, NOTICE}

    public static final class Message {
        public final Role role;
        public final String text;

        private Message(Role role, String text) {
            this.role = role;
            this.text = text;
        }
    }

    private final List<Message> messages = new ArrayList<>();
    private final LongSupplier clock;
    private Object player;
    private Object world;
    private long token;
    private long revision;
    private long scope;
    private long connection;
    private int transcriptChars;
    private boolean busy;
    private boolean uiRequest;
    private String draft = "";
    private String status = "Ready";
    private long started;

    public ClientChatSession() {
        this(System::nanoTime);
    }

    /**
     * The supplier must return monotonic nanoseconds, since status() divides the difference by
     * 1,000,000 to get milliseconds.
     */
    ClientChatSession(LongSupplier monotonicClock) {
        clock = monotonicClock;
    }

    public synchronized boolean bind(Object currentPlayer, Object currentWorld) {
        // Compares by identity. Rebinding the same pair is a no-op returning false, while any
        // change bumps connection and wipes the session through clear().
        if (player == currentPlayer && world == currentWorld) return false;
        player = currentPlayer;
        world = currentWorld;
        connection++;
        clear();
        return true;
    }

    public synchronized boolean connected() {
        return player != null && world != null;
    }

    public synchronized boolean busy() {
        return busy;
    }

    public synchronized boolean uiRequest() {
        return uiRequest;
    }

    public synchronized long revision() {
        return revision;
    }

    public synchronized long scope() {
        return scope;
    }

    public synchronized long connection() {
        return connection;
    }

    public synchronized void queuedNotice(long expectedScope, String text) {
        if (connected() && scope == expectedScope) append(Role.NOTICE, text);
    }

    public synchronized long activeToken() {
        return busy ? token : -1L;
    }

    public synchronized boolean current(long value) {
        return busy && value == token && connected();
    }

    public synchronized boolean thinking() {
        return busy && THINKING.equals(status);
    }

    public synchronized String status() {
        if (!thinking()) return status;
        // Math.max keeps elapsed at zero if the clock reads earlier than started. Example: 5,300
        // ms gives 5300/400 = 13 and 13 % 3 = 1, so "Thinking..". At 16,000 ms, 40 % 3 = 1, so
        // "Still thinking.. (16s)".
        long elapsed = Math.max(0L, clock.getAsLong() - started) / 1_000_000L;
        String dots = THINKING_DOTS[(int) ((elapsed / 400L) % THINKING_DOTS.length)];
        return elapsed >= 15_000L ? "Still thinking" + dots + " (" + (elapsed / 1_000L) + "s)" : "Thinking" + dots;
    }

    public synchronized String draft() {
        return draft;
    }

    public synchronized void draft(String value) {
        draft = ConversationBudget.clamp(value == null ? "" : value, ConversationBudget.MAX_PROMPT_CHARS);
    }

    public synchronized void draft(long value, String text) {
        if (connected() && connection == value) draft(text);
    }

    public synchronized long begin(String text, boolean ui) {
        // Returns -1 when disconnected, already busy, or given null, blank or over-long text. The
        // length limit is checked on the untrimmed text, but the trimmed text is what gets stored.
        if (!connected() || busy || text == null) return -1L;
        String trimmed = text.trim();
        if (trimmed.isEmpty() || text.length() > ConversationBudget.MAX_PROMPT_CHARS) return -1L;
        busy = true;
        uiRequest = ui;
        status = THINKING;
        started = clock.getAsLong();
        long requestToken = ++token;
        append(Role.YOU, trimmed);
        return requestToken;
    }

    public synchronized void notice(long value, String text) {
        if (!current(value)) return;
        // The notice becomes the status, which makes thinking() false until resumeThinking
        // restores THINKING and restarts the timer.
        status = clean(text);
        append(Role.NOTICE, text);
    }

    public synchronized void resumeThinking(long value) {
        if (!current(value)) return;
        status = THINKING;
        started = clock.getAsLong();
    }

    public synchronized void finish(long value, String text, boolean crafty) {
        if (!current(value)) return;
        append(crafty ? Role.CRAFTY : Role.NOTICE, text);
        busy = false;
        status = "Ready";
    }

    public synchronized void cancel() {
        if (busy) append(Role.NOTICE, "Stopped. No further actions will run.");
        // The token advances even when idle, so a late notice or finish for an earlier token is
        // ignored.
        token++;
        busy = false;
        status = "Ready";
    }

    public synchronized void clear() {
        // scope advances so queuedNotice calls made for the old conversation are dropped.
        // connection is left alone, so drafts for the same binding still apply.
        token++;
        scope++;
        busy = false;
        uiRequest = false;
        draft = "";
        status = "Ready";
        messages.clear();
        transcriptChars = 0;
        revision++;
    }

    public synchronized List<Message> messages() {
        // Returns a snapshot copy, so callers can iterate while other threads append.
        return Collections.unmodifiableList(new ArrayList<>(messages));
    }

    public synchronized String copyText() {
        StringBuilder builder = new StringBuilder();
        for (Message message : messages) {
            builder.append(message.role == Role.YOU ? "You" : message.role == Role.CRAFTY ? "CraftyAI" : "Status")
                    .append(": ").append(message.text).append("\n\n");
        }
        return builder.toString();
    }

    private void append(Role role, String value) {
        String clean = clean(value);
        if (clean.isEmpty()) return;
        // After clamping, the oldest messages are removed until both the count limit and the
        // character limit hold again. transcriptChars is kept equal to the summed text lengths.
        clean = ConversationBudget.clamp(clean, MAX_REPLY_CHARS);
        messages.add(new Message(role, clean));
        transcriptChars += clean.length();
        while (messages.size() > MAX_MESSAGES || transcriptChars > MAX_TRANSCRIPT_CHARS) {
            Message removed = messages.remove(0);
            transcriptChars -= removed.text.length();
        }
        revision++;
    }

    private static String clean(String value) {
        // Strips each section sign together with the character after it, and every control
        // character except newline and tab, then trims.
        return value == null ? "" : value.replaceAll("\u00a7.", "").replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim();
    }

    /**
     * thinking() compares status against this value, so any other status text stops the dot
     * animation.
     */
    private static final String THINKING = "Thinking...";
}
