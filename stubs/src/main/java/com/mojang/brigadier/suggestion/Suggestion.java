// Stand-in for Brigadier (com.mojang.brigadier): a small real parser/dispatcher; only what MCCinema calls.
package com.mojang.brigadier.suggestion;

/**
 * Holds no range or tooltip.
 */
public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() { return text; }
}
