/*
 * Builds the October countdown text for a date. It returns null when disabled or outside October,
 * and otherwise counts the days left until the 31st: October 30 gives "Halloween in 1 day!".
 */
package com.vellazo.craftyai;

import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoUnit;

final class HalloweenGreeting {
    private HalloweenGreeting() {}

    static String messageFor(LocalDate today, boolean enabled) {
        if (!enabled || today.getMonth() != Month.OCTOBER) return null;
        long days = ChronoUnit.DAYS.between(today, today.withDayOfMonth(31));
        if (days == 0) return "Happy Halloween!";
        return "Halloween in " + days + (days == 1 ? " day!" : " days!");
    }
}
