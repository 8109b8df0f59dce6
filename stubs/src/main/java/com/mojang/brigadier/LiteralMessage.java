// Stand-in for Brigadier (com.mojang.brigadier): a small real parser/dispatcher; only what MCCinema calls.
package com.mojang.brigadier;

/**
 * Has no toString override, unlike Brigadier's LiteralMessage.
 */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }
}
