// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Entity {
    void text(Component text);
}
