/*
 * Tests the cloud scheduled-task client against the local gateway stub: create, list, find and
 * cancel tasks, HTTP errors turned into readable messages, and the rule that each due delivery is
 * handed out only once to its recipients. A fresh stub with its own movable clock is started
 * before each test and stopped after it.
 */
package com.vellazo.craftyai.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.GatewayStub;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ScheduleTasksTest {
    private static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";
    private static final String ALEX = "36532b5e-c442-3dbb-a24c-c7e55d0f979a";

    /** A clock that stands still until the test moves it. */
    public static final class MovableClock extends Clock {
        /**
         * The clock starts 30 seconds past noon. A "* * * * *" task is then due at 12:01:00, and
         * advancing 60 seconds reaches 12:01:30.
         */
        private volatile Instant now = Instant.parse("2026-12-10T12:00:30Z");

        public void advanceSeconds(long seconds) {
            now = now.plusSeconds(seconds);
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // The zone is ignored and the same instance is returned, so every view of this clock
            // moves together.
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }

    private final MovableClock clock = new MovableClock();
    private GatewayStub gateway;
    private String url;

    @BeforeEach
    void startGateway() throws Exception {
        // Port 0 lets the system choose a free port. The stub accepts only the API key "key".
        gateway = new GatewayStub(0, clock, "key");
        url = "http://127.0.0.1:" + gateway.port() + "/v1/chat/completions";
    }

    @AfterEach
    void stopGateway() {
        gateway.stop();
    }

    @Test
    void createsListsFindsAndCancelsACloudReminder() throws Exception {
        String id = ScheduleTasks.create(url, "key", "minecraft", "s1", "Water", "*/5 * * * *", "drink water", STEVE);
        List<ScheduleTasks.Task> tasks = ScheduleTasks.list(url, "key", "minecraft", "s1");
        // A list is formatted as "<id>. <name> [<cron>]".
        assertEquals(id + ". Water [*/5 * * * *]", ScheduleTasks.format(tasks));
        // find matches the name regardless of case ("water" finds "Water") and also matches by id.
        assertEquals(id, ScheduleTasks.find(tasks, "water").id);
        assertEquals("Water", ScheduleTasks.find(tasks, id).name);
        assertTrue(ScheduleTasks.cancel(url, "key", "minecraft", "s1", id));
        assertEquals("No scheduled tasks.", ScheduleTasks.format(ScheduleTasks.list(url, "key", "minecraft", "s1")));
    }

    @Test
    void reportsRejectedRequestsWithTheHttpMessage() {
        // A wrong key gives 401, an unknown task id gives 404, and a non-cron schedule gives 400.
        // Each is thrown as an IllegalStateException carrying the readable HTTP message.
        assertEquals("CraftyAI authentication failed. Check connection settings (M key).", assertThrows(
                IllegalStateException.class, () -> ScheduleTasks.list(url, "wrong", "minecraft", "s1")).getMessage());
        assertEquals("CraftyAI request failed (HTTP 404). Please try again later.", assertThrows(
                IllegalStateException.class, () -> ScheduleTasks.cancel(url, "key", "minecraft", "s1", "999")).getMessage());
        assertEquals("CraftyAI request failed (HTTP 400). Please try again later.", assertThrows(IllegalStateException.class,
                () -> ScheduleTasks.create(url, "key", "minecraft", "s1", "Bad", "every day", "hi")).getMessage());
        // A chat task whose message is a slash command is refused with the returned explanation
        // instead of being scheduled.
        assertEquals("Recurring game commands are not supported. I can schedule a chat reminder instead. No task was scheduled.",
                ScheduleTasks.validateMessageTask("chat", "/time set day", "remind me to set day"));
        // A question that is not about "me" has no recipient, so it becomes a server announcement.
        // A name that is not a UUID makes "remind me" throw.
        assertEquals(null, ScheduleTasks.recipientForQuestion("announce the build contest", STEVE));
        assertThrows(IllegalArgumentException.class, () -> ScheduleTasks.recipientForQuestion("remind me", "Steve"));
    }

    @Test
    void handsEachDueDeliveryOnceToItsRecipients() throws Exception {
        ScheduleTasks.create(url, "key", "minecraft", "s1", "Water", "* * * * *", "drink water", STEVE);
        ScheduleTasks.create(url, "key", "minecraft", "s1", "Event", "* * * * *", "event at noon");
        // Nothing is due yet, because the clock has not passed 12:01:00.
        assertTrue(ScheduleTasks.due(url, "key", "minecraft", "s1", Arrays.asList(STEVE, ALEX)).isEmpty());
        clock.advanceSeconds(60);

        // With announcements turned off and only Alex listed, neither Steve's reminder nor the
        // announcement is handed out.
        assertTrue(ScheduleTasks.due(url, "key", "minecraft", "s1", Collections.singletonList(ALEX), false).isEmpty());
        List<ScheduleTasks.Delivery> steve =
                ScheduleTasks.due(url, "key", "minecraft", "s1", Collections.singletonList(STEVE), false);
        assertEquals(1, steve.size());
        assertEquals("drink water", steve.get(0).message);
        // Recipient matching ignores letter case.
        assertTrue(steve.get(0).forPlayer(STEVE.toUpperCase()));
        assertFalse(steve.get(0).forPlayer(ALEX));
        // This call omits the announcements argument, so the queued announcement is handed to
        // Alex.
        List<ScheduleTasks.Delivery> server = ScheduleTasks.due(url, "key", "minecraft", "s1", Collections.singletonList(ALEX));
        assertEquals(1, server.size());
        assertTrue(server.get(0).forPlayer(ALEX));
        // Both deliveries have been handed out once, so a later call returns nothing.
        assertTrue(ScheduleTasks.due(url, "key", "minecraft", "s1", Arrays.asList(STEVE, ALEX)).isEmpty());

        ScheduleTasks.Task water = ScheduleTasks.find(ScheduleTasks.list(url, "key", "minecraft", "s1"), "Water");
        // The last run is the scheduled minute, not the time of the request. The offset text drops
        // the zero seconds.
        assertEquals("2026-12-10T12:01Z", water.lastRun);
        assertEquals("delivered", water.lastStatus);
    }
}
