// Stand-in for the Paper API (io.papermc.paper): not the real server; only what MCCinema calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

public interface CommandSourceStack {
    CommandSender getSender();

    Entity getExecutor();
}
