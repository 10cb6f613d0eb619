/*
 * End-to-end tests that load the plug-in into a console host rooted at a temporary plugins folder.
 * Each test types console lines such as "join Steve" or "Steve: /crafty ..." and then waits for
 * output lines that the plug-in sends to players or the server. Each test calls start() once. The
 * @AfterEach hook stops whatever host is still held in the server field.
 */
package com.vellazo.craftyai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellazo.craftyai.common.ScheduleTasks;
import com.vellazo.craftyai.common.ScheduleTasksTest;

import gateway.GatewayStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CraftyAITest {
    @TempDir
    Path plugins;
    private TestHost server;

    @AfterEach
    void stop() throws Exception {
        // The first test stops the host itself and clears the field, so the host is stopped here
        // only if the test left it running.
        if (server != null) server.host.stop();
    }

    private TestHost start() throws Exception {
        server = new TestHost(plugins.toFile());
        return server;
    }

    @Test
    void enablesWithTheDefaultConfigAndDisablesCleanly() throws Exception {
        start().type("join Steve");
        assertTrue(new File(plugins.toFile(), "CraftyAI/config.yml").isFile());
        // The host is stopped inside the test so that the disable line can be awaited before the
        // hook runs.
        server.host.stop();
        server.await("[Server] Disabled CraftyAI");
        server = null;
    }

    @Test
    void remindsThePlayerWhenTheLocalTaskIsDue() throws Exception {
        // One second is the shortest delay the reminder accepts. The first task of the session
        // gets the id local-1.
        start().type("join Steve", "Steve: /crafty remind me in 1 second to drink water");
        server.await("[to Steve] [CraftyAI] Local task local-1: drink water in 1s.");
        server.await("[to Steve] [CraftyAI] Local reminder: drink water");
        // The test expects the id local-1 again, because the one-shot reminder above has already
        // fired.
        server.type("Steve: /crafty remind me every 10 seconds to stretch");
        server.await("Local task local-1: stretch every 10s.");
        server.type("Steve: /crafty tasks");
        server.await("[to Steve] [CraftyAI] Local task local-1: stretch / every 10s.");

        // Remembers how much output exists now, so the awaits and the check below look only at
        // lines printed after this point.
        int before = server.output.size();
        // The first request has a zero delay and the second has no message. Both must be refused,
        // and neither may create local-2.
        server.type("Steve: /crafty remind me in 0 seconds to eat", "Steve: /crafty remind me in 10 seconds");
        server.await("Use a delay from 1 second to 24 hours", before, 5);
        server.await("Give the task a time, such as in 10 seconds", before, 5);
        assertFalse(String.join("\n", server.output.subList(before, server.output.size())).contains("Local task local-2"));
    }

    @Test
    void runsAnOpsTimedDayCommandAndRefusesOthers() throws Exception {
        // Alex is made an operator before joining, so he has the action permission that Steve
        // lacks.
        start().type("op Alex", "join Alex", "join Steve", "Alex: /crafty run set day in 1 second");
        server.await("[to Alex] [CraftyAI] Local task local-1: Set time to day in 1s.");
        // The timed action runs as a server command executed as Alex, not as Alex typing it.
        server.await("[Server runs] /execute as Alex at @s run time set day");
        server.await("[to Alex] [CraftyAI] Local task local-1: Set time to day completed.");

        // Steve has no permission. "op Steve" is a raw command. Give is not one of the
        // server-local commands. A bare /crafty prints the usage line.
        server.type("Steve: /crafty run set day in 5 seconds", "Alex: /crafty run op Steve in 5 seconds",
                "Alex: /crafty run give diamond in 5 seconds", "Alex: /crafty");
        server.await("[to Steve] [CraftyAI] Missing action permission or actions are disabled.");
        server.await("[to Alex] [CraftyAI] That raw command cannot be scheduled.");
        server.await("[to Alex] [CraftyAI] Server-local commands support only time set day/night");
        server.await("[to Alex] /crafty <question> | tasks | cancel <id>");
    }

    @Test
    void listsAndCancelsTasksWhichEndWhenThePlayerQuits() throws Exception {
        start().type("join Steve", "Steve: /crafty tasks");
        server.await("[to Steve] [CraftyAI] You have no local tasks.");
        // Cancelling local-1 twice gives one success line and then "No local task". This leaves
        // local-2 pending.
        server.type("Steve: /crafty remind me in 1 minute to eat", "Steve: /crafty remind me in 2 minutes to sleep",
                "Steve: /crafty cancel local-1", "Steve: /crafty cancel local-1");
        server.await("[to Steve] [CraftyAI] Cancelled local task local-1.");
        server.await("[to Steve] [CraftyAI] No local task local-1.");

        server.type("quit Steve");
        // Waits 1.5 seconds after the quit, then rejoins and lists only the new output, expecting
        // the pending local-2 to be gone.
        Thread.sleep(1500);
        int before = server.output.size();
        server.type("join Steve", "Steve: /crafty tasks");
        server.await("[to Steve] [CraftyAI] You have no local tasks.", before, 5);
    }

    @Test
    void deliversDueCloudRemindersFromTheGateway() throws Exception {
        // The same movable clock drives the gateway stub, so the test alone decides when the cron
        // tasks come due.
        ScheduleTasksTest.MovableClock clock = new ScheduleTasksTest.MovableClock();
        GatewayStub gateway = new GatewayStub(0, clock, "server-key");
        try {
            String url = "http://127.0.0.1:" + gateway.port() + "/v1/chat/completions";
            Files.createDirectories(plugins.resolve("CraftyAI"));
            // The config must exist before start() so that the plug-in uses the stub's URL and a
            // secret matching the stub's only key.
            Files.write(plugins.resolve("CraftyAI/config.yml"), ("server:\n  secret: server-key\n  id: test\n"
                    + "  gateway_url: " + url + "\n").getBytes(StandardCharsets.UTF_8));
            start().type("join Steve", "join Alex");
            // Offline-mode UUIDs, built the same way Bukkit derives them from "OfflinePlayer:"
            // plus the name.
            String steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
            String alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)).toString();
            // Nine reminders go to Alex, one goes to Steve, and a server-wide announcement is
            // created with no recipient argument.
            for (int i = 1; i <= 9; i++) {
                ScheduleTasks.create(url, "server-key", "minecraft", "test", "Note", "* * * * *", "note " + i, alex);
            }
            ScheduleTasks.create(url, "server-key", "minecraft", "test", "Water", "* * * * *", "drink water", steve);
            ScheduleTasks.create(url, "server-key", "minecraft", "test", "Event", "* * * * *", "event at noon");
            // The clock starts at 12:00:30, so 61 seconds moves it to 12:01:31. That is past the
            // 12:01:00 run of every "* * * * *" task.
            clock.advanceSeconds(61);

            // Up to 15 seconds are allowed, because the plug-in must poll the gateway before
            // anything appears.
            server.await("[to Steve] [CraftyAI] Reminder: drink water", 0, 15);
            server.await("[to Alex] [CraftyAI] Server announcement: event at noon", 0, 15);
            // Once the announcement has been seen, the last of Alex's nine notes is expected
            // within one more second.
            server.await("[to Alex] [CraftyAI] Reminder: note 9", 0, 1);
            // Steve's reminder must appear exactly once, even though the plug-in keeps polling.
            assertEquals(1, server.output.stream().filter(line -> line.contains("Reminder: drink water")).count());
        } finally {
            gateway.stop();
        }
    }
}
