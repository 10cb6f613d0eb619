/*
 * Prints October countdown messages to the output consumer and keeps re-checking the date on the
 * supplied scheduler while enabled. setEnabled prints the current message at once and starts a
 * chain of check calls. Each check may print the Halloween greeting and then schedules the next
 * one. A generation counter, bumped on every change of enabled state and on close, makes stale
 * scheduled checks return without acting. greetedYear limits the greeting to once per year.
 */
package com.vellazo.craftyai;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZonedDateTime;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class HalloweenCountdown implements AutoCloseable {
    private final Clock clock;
    private final ScheduledExecutorService scheduler;
    private final Consumer<String> output;
    /**
     * Handle of the one outstanding check; null when none is scheduled.
     */
    private ScheduledFuture<?> pending;
    private boolean enabled;
    private boolean closed;
    private long generation;
    private int greetedYear = -1;

    HalloweenCountdown(Clock clock, ScheduledExecutorService scheduler, Consumer<String> output) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.output = output;
    }

    synchronized void setEnabled(boolean enabled) {
        // Closing is final, and repeating the current state returns early, so a duplicate call
        // neither reprints nor reschedules.
        if (closed || this.enabled == enabled) return;
        this.enabled = enabled;
        ++generation;
        cancelPending();
        if (!enabled) return;
        LocalDate today = LocalDate.now(clock);
        String message = HalloweenGreeting.messageFor(today, true);
        if (message != null) {
            // On the 31st the message is skipped if the greeting was already shown this year; on
            // other October days the countdown always prints.
            if (today.getDayOfMonth() != 31 || greetedYear != today.getYear()) output.accept(message);
            if (today.getDayOfMonth() == 31) greetedYear = today.getYear();
            scheduleNext();
        }
    }

    private synchronized void check(long expectedGeneration) {
        if (closed || !enabled || generation != expectedGeneration) return;
        pending = null;
        LocalDate today = LocalDate.now(clock);
        // Once October is over the countdown closes itself, which also shuts down the scheduler.
        if (today.getMonth() != Month.OCTOBER) { close(); return; }
        if (today.getDayOfMonth() == 31 && greetedYear != today.getYear()) {
            greetedYear = today.getYear();
            output.accept("Happy Halloween!");
        }
        scheduleNext();
    }

    private void scheduleNext() {
        ZonedDateTime now = ZonedDateTime.now(clock);
        // The next check runs after at most seven hours, or sooner at the next midnight boundary.
        // That boundary is the start of the 31st, or the start of the following day when today is
        // the 31st. Example: at 20:00 on the 30th the boundary is four hours away, so the delay is
        // four hours. The 1 ms floor covers a boundary already reached.
        LocalDate boundary = now.toLocalDate().withDayOfMonth(31);
        if (now.getDayOfMonth() == 31) boundary = boundary.plusDays(1);
        long untilBoundary = Duration.between(now, boundary.atStartOfDay(clock.getZone())).toMillis();
        long delay = Math.max(1L, Math.min(TimeUnit.HOURS.toMillis(7), untilBoundary));
        long expectedGeneration = generation;
        this.pending = scheduler.schedule(() -> check(expectedGeneration), delay, TimeUnit.MILLISECONDS);
    }

    private void cancelPending() {
        if (pending != null) pending.cancel(false);
        pending = null;
    }

    @Override
    public synchronized void close() {
        closed = true;
        ++generation;
        cancelPending();
        scheduler.shutdownNow();
    }
}
