/*
 * Gives fixed gameplay answers for prompts that mention a known topic. A static block fills an
 * ordered map from regex to answer, with one entry per add call. answer lowercases the prompt and
 * tries every pattern. It keeps the answer whose first match starts earliest in the prompt, or
 * returns null when nothing matches. The map is only written during class initialisation and is
 * only read after that.
 */
package com.vellazo.craftyai.common;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small, dependency-free answers for common gameplay questions. */
final class OfflineAnswers {
    /**
     * Insertion order matters: when two topics match at the same position, the entry added first
     * is kept.
     */
    private static final Map<Pattern, String> ANSWERS = new LinkedHashMap<>();

    static {
        add("crafting table|workbench", "Put four wooden planks in your inventory's 2 x 2 crafting grid, one in each slot. That makes a crafting table. Place it and use it to open a 3 x 3 grid.");
        add("furnace", "On a crafting table, put eight cobblestone around the outside of the grid and leave the middle empty. Put what you want to smelt in the top slot and fuel in the bottom slot.");
        add("chest", "Put eight wooden planks around the outside of a crafting table's grid, leaving the middle empty. Place two chests beside each other for a double chest.");
        add("torch|torches", "Put coal or charcoal above a stick in a crafting grid to make four torches. To make charcoal, smelt a log in a furnace.");
        add("stick|sticks", "Put two wooden planks vertically in a crafting grid to make four sticks.");
        add("plank|planks", "Put one log in a crafting grid to make four wooden planks. You can do this in your inventory.");
        add("bed|beds", "On a crafting table, put three wool of the same color across one row and three wooden planks directly below them. Sleeping skips the night when the world's sleep rules allow it. Beds explode in the Nether and the End.");
        add("pickaxe", "Use a crafting table: put three planks, cobblestone, iron ingots, gold ingots or diamonds across the top row, then two sticks down the middle. An iron pickaxe or better is needed to collect diamond ore.");
        add("sword", "On a crafting table, put two matching materials vertically above a stick in the middle column. Planks, cobblestone, iron ingots, gold ingots and diamonds make the corresponding sword.");
        add("bucket", "Arrange three iron ingots in a V on a crafting table: one on each side of the middle row and one in the bottom center. Use an empty bucket on a water or lava source to collect it.");
        add("bread", "Put three wheat across a row on a crafting table to make bread. Grow wheat by planting seeds on hydrated farmland.");
        add("shield", "On a crafting table, put planks in the top corners, an iron ingot in the top middle, three planks across the middle row, and one plank in the bottom middle. Hold use to block; an axe attack can disable the shield.");
        add("diamond|diamonds", "In modern Overworld generation, diamonds are more common deep underground. Branch mining around Y -58 keeps you above many lava pools. Bring an iron pickaxe or better, torches and a water bucket.");
        add("iron ore|find iron", "Look for iron in caves or exposed mountain stone. Mine iron ore with a stone pickaxe or better, then smelt the raw iron in a furnace to get ingots.");
        add("nether portal", "Make an upright obsidian frame with a 2-block-wide, 3-block-high opening. The corners are optional, so ten obsidian is enough. Light the inside with flint and steel. A diamond pickaxe is needed to mine obsidian.");
        add("netherite", "Find ancient debris in the Nether, smelt it into netherite scrap, and combine four scraps with four gold ingots for an ingot. At a smithing table, upgrade diamond gear using the ingot and a Netherite Upgrade template.");
        add("creeper|creepers", "Keep your distance when a creeper starts hissing. Hit it, back away, and repeat, or use a bow. A shield can block an explosion when you face it, but the blast can still damage nearby blocks.");
        add("shelter|first night|survive the night", "Before dark, make a small enclosed shelter, light it with torches, and keep food nearby. A bed lets you skip the night. Avoid digging straight down.");
        add("farm|farming|grow wheat", "Use a hoe on dirt or grass, put water within four blocks of the farmland, and plant seeds. Keep the crops lit and avoid jumping on farmland. Harvest wheat when it turns golden.");
        add("redstone|repeater|comparator", "Redstone dust carries a signal up to 15 blocks. A repeater extends the signal and adds a delay; a comparator can compare signals or read containers. Tell me which circuit you want when an AI provider is available.");
        add("enchant|enchanting|enchantment", "An enchanting table needs four obsidian, two diamonds and a book. For level-30 choices, place 15 bookshelves around it with a one-block gap, keep that gap clear, and bring lapis and experience.");
    }

    /**
     * topics is spliced into the regex unescaped, so the pipe characters separate alternatives and
     * any regex metacharacter would act as syntax. The surrounding \b requires whole-word matches,
     * so "torch" alone would not match "torches" because a letter follows it; that is why plural
     * forms are listed separately. Patterns have no case-insensitive flag, so they depend on
     * answer lowercasing the prompt and must be written in lowercase.
     */
    private static void add(String topics, String answer) {
        ANSWERS.put(Pattern.compile("\\b(?:" + topics + ")\\b"), answer);
    }

    /** Returns the answer whose topic appears earliest in the prompt, or null when no topic matches. */
    static String answer(String prompt) {
        // Lowercasing with Locale.ROOT keeps matching independent of the default locale. A null
        // prompt throws a NullPointerException here. Curly right apostrophes are turned into plain
        // ones before matching.
        String normalized = prompt.toLowerCase(Locale.ROOT).replace('\u2019', '\'');
        int best = Integer.MAX_VALUE;
        String answer = null;
        // Only the first match of each pattern is considered, via a single find call.
        for (Map.Entry<Pattern, String> entry : ANSWERS.entrySet()) {
            Matcher matcher = entry.getKey().matcher(normalized);
            // Strict less-than keeps the earlier entry on ties. For "chest or furnace?", furnace
            // is tried first and matches at 9, then chest matches at 0 and replaces it, so the
            // chest answer is returned.
            if (matcher.find() && matcher.start() < best) {
                best = matcher.start();
                answer = entry.getValue();
            }
        }
        return answer;
    }
}
