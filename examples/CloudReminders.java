/*
 * Runs one round trip against the gateway through ScheduleTasks. The question is checked first,
 * and a non-null problem string stops the run with an exception before anything is sent. A
 * reminder on the every-minute cron "* * * * *" is then created for the player the question
 * resolves to, listed, looked up by name and cancelled, with the list printed before and after the
 * cancel.
 */
import com.vellazo.craftyai.common.ScheduleTasks;

import java.util.List;

/**
 * A caller of the shared library: checks a player's question, creates a cloud reminder for that
 * player, lists, finds and cancels it. Arguments: gateway chat-completions URL, API key, player uuid.
 */
public final class CloudReminders {
    public static void main(String[] args) throws Exception {
        String url = args[0];
        String key = args[1];
        String question = "remind me every minute to check the furnace";
        String problem = ScheduleTasks.validateMessageTask("chat", "Check the furnace", question);
        if (problem != null) throw new IllegalStateException(problem);
        String player = ScheduleTasks.recipientForQuestion(question, args[2]);

        String id = ScheduleTasks.create(url, key, "example", "example-session",
                "Furnace check", "* * * * *", "Check the furnace", player);
        System.out.println("Created task " + id + " for player " + player);

        List<ScheduleTasks.Task> tasks = ScheduleTasks.list(url, key, "example", "example-session");
        System.out.println(ScheduleTasks.format(tasks));
        ScheduleTasks.Task found = ScheduleTasks.find(tasks, "Furnace check");
        System.out.println("Found " + found.id + ": " + found.name + " [" + found.cron + "]");

        // Cancels by the id read back from the list, not by the id that create returned.
        ScheduleTasks.cancel(url, key, "example", "example-session", found.id);
        System.out.println("Cancelled; now: " + ScheduleTasks.format(ScheduleTasks.list(url, key, "example", "example-session")));
        // The second question has a different wording, so its printed recipient can be compared
        // with the reminder's.
        System.out.println("An announcement request has recipient "
                + ScheduleTasks.recipientForQuestion("announce the event at noon", args[2]));
    }
}
