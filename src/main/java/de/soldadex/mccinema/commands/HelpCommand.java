/*
 * Sends one fixed MiniMessage-formatted help text that lists the /mcc subcommands, grouped into
 * screen management, playback, online media and aspect ratios. It reads no state and checks no
 * permissions.
 */
package de.soldadex.mccinema.commands;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

/**
 * The text is a literal and is not generated from the registered commands. Any change to
 * subcommands, flags or aspect ratios must be mirrored here by hand.
 */
public class HelpCommand {

    /**
     * One shared parser is used for every call, because deserialising needs no per-sender state.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    public void onExecute(CommandSender sender) {
        // Everything goes out as a single component, with "\n" for line breaks. Colour tags like
        // <white> and <gray> are MiniMessage styling, while argument placeholders such as <screen>
        // are not standard MiniMessage tags. MiniMessage's default non-strict parsing leaves
        // unrecognised tags as literal text.
        sender.sendMessage(MM.deserialize(
            "<gold><bold>MCCinema Commands</bold></gold>\n\n"
            + "<yellow>Screen Management:</yellow>\n"
            + "  <white>/mcc create <name> [aspect] [width] [height]</white> <gray>- Create a new screen\n"
            + "  <white>/mcc delete <screen></white> <gray>- Delete a screen\n"
            + "  <white>/mcc list [screens|videos]</white> <gray>- List screens or videos\n"
            + "  <white>/mcc info <screen></white> <gray>- Show screen details\n\n"
            + "<yellow>Playback Control:</yellow>\n"
            + "  <white>/mcc play <screen> <file-or-url> [--audio]</white> <gray>- Play a video or livestream\n"
            + "  <white>/mcc play <screen> < file> --experimental [--audio]</white> <gray>- Experimental film colour (26.2/26.3 decoder pack)\n"
            + "  <white>/mcc play <screen> < file> --fullscreen [--dither MODE]</white> <gray>- 26.3 fullscreen map playback\n"
            + "  <white>/mcc play <screen> < file> --experimental --fullscreen</white> <gray>- 26.3 temporal film in fullscreen\n"
            + "  <white>/mcc play bigscreen https://www.youtube.com/watch?v=...</white> <gray>- Play YouTube live\n"
            + "  <white>/mcc play bigscreen https://www.twitch.tv/channel</white> <gray>- Play Twitch live\n"
            + "  <white>/mcc pause <screen></white> <gray>- Pause playback\n"
            + "  <white>/mcc resume <screen></white> <gray>- Resume playback\n"
            + "  <white>/mcc stop <screen></white> <gray>- Stop playback\n"
            + "  <white>/mcc seek <screen> <time></white> <gray>- Seek to time (MM:SS)\n"
            + "  <white>/mcc crop <screen></white> <gray>- Interactively zoom and pan a local video\n"
            + "  <white>/mcc crop <save|reset|cancel></white> <gray>- Finish or reset crop editing\n"
            + "  <white>/mcc subtitle <screen> [on|off|select <track>]</white> <gray>- Personal action-bar subtitles\n"
            + "  <white>/mcc subtitle <screen> global <on|off|select <track>></white> <gray>- Save screen subtitles (admin)\n"
            + "  <white>/mcc quality <screen> [show|status|quality|high|balanced|performance]</white> <gray>- View or set quality\n"
            + "  <white>/mcc reload</white> <gray>- Reload the config\n\n"
            + "<yellow>Online Media:</yellow>\n"
            + "  <white>/mcc download <url> [filename]</white> <gray>- Download a video\n"
            + "  <white>/mcc media [retry]</white> <gray>- Show or repair media support\n\n"
            + "<yellow>Aspect Ratios:</yellow>\n"
            + "  <gray>16:9, 21:9 (CinemaScope), 4:3, 1:1, 2:1, CUSTOM\n\n"
            + "<dark_gray>Place video files in: plugins/MCCinema/videos/"
        ));
    }
}
