/*
 * Stops the screen's registered player, if any, before ScreenManager deletes the screen. It then
 * confirms with the name escaped so MiniMessage does not parse tags in it.
 */
package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.VideoPlayer;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

/**
 * Stops any playback on the screen, removes its frames and forgets it.
 */
public class DeleteCommand {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /**
     * Read at construction, so this object must be built after the plug-in is enabled.
     */
    private final MCCinema plugin = MCCinema.getInstance();

    public void onExecute(CommandSender sender, Screen screen) {
        VideoPlayer player = plugin.getVideoPlayer(screen);
        if (player != null) player.stop();
        plugin.getScreenManager().deleteScreen(screen);
        sender.sendMessage(MM.deserialize("<green>Deleted screen <white>" + MM.escapeTags(screen.getName())));
    }
}
