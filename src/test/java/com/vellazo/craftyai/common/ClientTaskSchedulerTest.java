/*
 * Tests for local timed tasks: parsing the player's wording, building tasks from model actions and
 * fitting them to the player's timing, running due tasks with a fake clock, and checking that
 * plugin.yml declares a permission for every action kind.
 */
package com.vellazo.craftyai.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class ClientTaskSchedulerTest {
    /**
     * One example of each action kind, both round-tripped through fromAction and checked against
     * plugin.yml. A new action kind belongs here.
     */
    private static final String[] ACTIONS = {"TIME_DAY", "TIME_NIGHT", "WEATHER_CLEAR", "WEATHER_RAIN", "WEATHER_THUNDER",
        "HEAL", "FEED", "KILL_MOBS", "GAMEMODE_CREATIVE", "GAMEMODE_SURVIVAL", "GAMEMODE_SPECTATOR", "GIVE:bread:3",
        "EFFECT:speed:30", "ENCHANT:sharpness:2", "TP:10:64:-20.5", "CHAT:locate structure minecraft:village_plains",
        "SCAN_BLOCKS:8:1:0:1"};

    @Test
    void parsesPlayersTimedRequests() {
        // "every 2 minutes" becomes a repeating 120-second interval. The text after "to" is the
        // message, and the task has no action.
        ClientTaskScheduler.Request reminder = ClientTaskScheduler.parse("Please remind me every 2 minutes to stretch");
        assertEquals(Arrays.asList("stretch", null, 120, true),
                Arrays.asList(reminder.message, reminder.action, reminder.intervalSeconds, reminder.repeat));
        // "set day" maps to TIME_DAY, and the message is that action's readable description.
        ClientTaskScheduler.Request day = ClientTaskScheduler.parse("run set day in 5 seconds");
        assertEquals(Arrays.asList("Set time to day", "TIME_DAY", 5, false),
                Arrays.asList(day.message, day.action, day.intervalSeconds, day.repeat));
        // Text with no timing phrase is not a task and gives null rather than an error.
        assertNull(ClientTaskScheduler.parse("how do I make a furnace"));
        // A repeat every 5 seconds is refused, as is the raw command "op".
        assertThrows(IllegalArgumentException.class, () -> ClientTaskScheduler.parse("remind me every 5 seconds to eat"));
        assertThrows(IllegalArgumentException.class, () -> ClientTaskScheduler.parse("run op Steve in 5 seconds"));
    }

    @Test
    void takesModelActionsThatActionCommandsCanRun() {
        for (String action : ACTIONS) {
            // The model action has the form
            // LOCAL_TASK:<seconds>:<once|repeat>:<action|reminder>:<payload>. The payload keeps
            // its own colons, as in GIVE:bread:3 or the chat command.
            assertEquals(action, ClientTaskScheduler.fromAction("LOCAL_TASK:30:once:action:" + action).action);
        }
        assertEquals("Give 3 bread", ClientTaskScheduler.fromAction("LOCAL_TASK:30:once:action:GIVE:bread:3").message);
        assertEquals("give @s minecraft:bread 3", ActionCommands.command("GIVE:bread:3"));
        assertEquals("tp @s 10 64 -20.5", ActionCommands.command("TP:10:64:-20.5"));
        assertEquals("locate structure minecraft:village_plains",
                ActionCommands.command("CHAT:locate structure minecraft:village_plains"));
        // These are refused: too large a count, a missing count, a zero duration, a teleport with
        // two coordinates, an unknown kind, and a scan with out-of-range arguments.
        for (String invalid : new String[] {"GIVE:bread:99", "GIVE:bread", "EFFECT:speed:0", "TP:1:2", "SUDO", "SCAN_BLOCKS:30:1:1:1"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> ClientTaskScheduler.fromAction("LOCAL_TASK:30:once:action:" + invalid), invalid);
        }
        // With the player's text given, a reminder sentence cannot carry a HEAL action. A reminder
        // takes its delay from "in 1 minute" (60 s), not from the model's 30.
        assertThrows(IllegalArgumentException.class,
                () -> ClientTaskScheduler.fromAction("LOCAL_TASK:30:once:action:HEAL", "remind me in 30 seconds"));
        assertEquals(60, ClientTaskScheduler.fromAction("LOCAL_TASK:30:once:reminder:Eat", "remind me in 1 minute").intervalSeconds);
    }

    @Test
    void normalizesModelActionsToThePlayersTiming() {
        // The model's 5-second delay is replaced by the player's "in 30 seconds", and the action
        // becomes a one-shot local task.
        assertEquals("LOCAL_TASK:30:once:action:HEAL",
                ClientTaskScheduler.normalizeModelAction("DELAYED_ACTION:5:HEAL", "heal me in 30 seconds"));
        // A repeating chat schedule becomes a repeating reminder of 600 seconds, taken from "every
        // 10 minutes" rather than from the model's "x".
        assertEquals("LOCAL_TASK:600:repeat:reminder:Drink water", ClientTaskScheduler.normalizeModelAction(
                "SCHEDULE_TASK:x:chat:Drink water", "remind me every 10 minutes to drink water"));
        assertEquals("TIME_DAY", ClientTaskScheduler.normalizeModelAction("TIME_DAY", "what is a creeper"));
        // "for 30 seconds" is the effect's length, not a delay, so the action stays untimed.
        assertEquals("EFFECT:speed:30", ClientTaskScheduler.normalizeModelAction("EFFECT:speed:30", "give me speed for 30 seconds"));
        // Text with both a delay and a repeat, or two actions joined with '|', is refused.
        assertThrows(IllegalArgumentException.class,
                () -> ClientTaskScheduler.normalizeModelAction("HEAL", "heal me in 5 seconds and every 10 minutes"));
        assertThrows(IllegalArgumentException.class,
                () -> ClientTaskScheduler.normalizeModelAction("HEAL|FEED", "heal me in 5 seconds"));
    }

    @Test
    void runsDueTasksAndNamesThemInReceipts() {
        AtomicLong now = new AtomicLong();
        ClientTaskScheduler tasks = new ClientTaskScheduler(now::get);
        // Each task added gets the next id: kill is local-1 and eat is local-2.
        ClientTaskScheduler.Task kill = tasks.add(ClientTaskScheduler.fromAction("LOCAL_TASK:60:repeat:action:KILL_MOBS"));
        ClientTaskScheduler.Task eat = tasks.add(ClientTaskScheduler.parse("remind me in 30 seconds to eat"));
        assertEquals("Local task local-1: Kill nearby mobs / every 60s. It ends when you leave this world."
                + " Each occurrence needs confirmation when confirmation is enabled.", ClientTaskScheduler.receipt(kill));
        assertEquals("Local task local-2: eat / in 30s. It ends when you leave this world.", ClientTaskScheduler.receipt(eat));

        // At 30 seconds only the eat reminder is due. At 60 seconds only the repeating kill task
        // is due, because eat has been completed.
        now.set(30_000_000_000L);
        assertEquals(Arrays.asList(eat), tasks.due());
        tasks.complete(eat.id);
        now.set(60_000_000_000L);
        assertEquals(Arrays.asList(kill), tasks.due());
        tasks.complete(kill.id);
        // Completing the one-shot task removed it, while the repeating task stays listed after its
        // completion.
        assertEquals(Arrays.asList(kill), tasks.tasks());
    }

    @Test
    void declaresThePermissionOfEveryAction() throws Exception {
        Map<?, ?> permissions;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            permissions = (Map<?, ?>) new Yaml().<Map<?, ?>>load(in).get("permissions");
        }
        for (String action : ACTIONS) {
            // Each action's node, such as crafty.action.give for GIVE:bread:3, must default to op.
            assertEquals("op", ((Map<?, ?>) permissions.get(AgenticActions.permissionFor(action))).get("default"), action);
        }
    }
}
