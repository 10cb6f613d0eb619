/*
 * Checks the Halloween countdown messages for fixed dates and for different sequences of enable
 * and disable calls.
 */
package com.vellazo.craftyai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class HalloweenCountdownTest {
    private static List<String> messagesOn(String instant, boolean... enabledSteps) {
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        // The clock is frozen at the given instant. The list is synchronized because the scheduled
        // executor's thread may add messages to it.
        HalloweenCountdown countdown = new HalloweenCountdown(Clock.fixed(Instant.parse(instant), ZoneOffset.UTC),
                Executors.newSingleThreadScheduledExecutor(), messages::add);
        // Each value is passed to setEnabled in order, then close() ends the countdown before the
        // messages are read.
        for (boolean enabled : enabledSteps) countdown.setEnabled(enabled);
        countdown.close();
        return messages;
    }

    @Test
    void countsDownInOctoberAndGreetsOnceOnTheThirtyFirst() {
        assertEquals(Arrays.asList("Halloween in 2 days!"), messagesOn("2026-10-29T12:00:00Z", true));
        assertEquals(Arrays.asList("Halloween in 1 day!"), messagesOn("2026-10-30T12:00:00Z", true));
        // Enabling, disabling and re-enabling on the 31st must still produce only one greeting.
        assertEquals(Arrays.asList("Happy Halloween!"), messagesOn("2026-10-31T12:00:00Z", true, false, true));
        assertEquals(Collections.emptyList(), messagesOn("2026-11-05T12:00:00Z", true));
        // A countdown that is never enabled says nothing, even on a date that would count down.
        assertEquals(Collections.emptyList(), messagesOn("2026-10-29T12:00:00Z", false));
    }
}
