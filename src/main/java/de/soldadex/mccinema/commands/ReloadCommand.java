package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

/**
 * Re-reads config.yml. Most settings are read where they are used, so later playbacks and
 * downloads see the new values; resourcepack.enabled, and the pack server's bind address and
 * port once it runs, keep their values until the next start.
 */
public class ReloadCommand {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    public void onExecute(CommandSender sender) {
        MCCinema.getInstance().reloadConfig();
        sender.sendMessage(MM.deserialize("<green>MCCinema configuration reloaded."));
    }
}
