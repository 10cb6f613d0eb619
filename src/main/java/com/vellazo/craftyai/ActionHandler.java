/*
 * Wraps the ActionCommands line in "execute as <player> at @s run", so @s and the position refer
 * to that player, and dispatches it as the console.
 */
package com.vellazo.craftyai;

import com.vellazo.craftyai.common.ActionCommands;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** Carries out a scheduled game action by having the server run its vanilla command as the player. */
final class ActionHandler {
    enum Result {DISPATCHED, REJECTED}

    void dispatchScheduledAction(CraftyAI plugin, Player player, String action,
                                 BooleanSupplier stillValid, Consumer<Result> done) {
        // When the check fails, the action is dropped without calling done.
        if (!stillValid.getAsBoolean()) return;
        boolean ran;
        try {
            String command = "execute as " + player.getName() + " at @s run " + ActionCommands.command(action);
            ran = plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
        } catch (RuntimeException rejected) {
            ran = false;
        }
        done.accept(ran ? Result.DISPATCHED : Result.REJECTED);
    }
}
