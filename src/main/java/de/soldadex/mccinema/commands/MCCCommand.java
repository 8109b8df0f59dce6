/*
 * Dispatches each /mcc invocation to its subcommand handler after a permission check. Each entry
 * method receives arguments that are already parsed, such as a Screen, an AspectRatio or a request
 * object, and checks one permission node through hasPermission. On success it forwards to the
 * matching handler; on failure the sender gets a red refusal and nothing else happens. Methods
 * that take a Player instead of a CommandSender are limited to players: screen creation, cropping,
 * personal subtitles and debug.
 */
package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.screen.AspectRatio;
import de.soldadex.mccinema.screen.Screen;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * All MCCinema Commands
 */
public final class MCCCommand {
    // Sub commands
    private final CropCommand crop = new CropCommand();
    /**
     * Each handler is created once with this dispatcher and reused for every call, so any state a
     * handler keeps lasts as long as this instance does.
     */
    private final DebugCommand debug = new DebugCommand();
    private final DeleteCommand delete = new DeleteCommand();
    private final DownloadCommand download = new DownloadCommand();
    private final HelpCommand help = new HelpCommand();
    private final InfoCommand info = new InfoCommand();
    /**
     * Creating this field constructs ListCommand, which reads MCCinema.getInstance() in its own
     * field initializers, so this dispatcher must be built after the plugin instance is available.
     */
    private final ListCommand list = new ListCommand();
    private final MediaCommand media = new MediaCommand();
    private final PauseCommand pause = new PauseCommand();
    private final PlayCommand play = new PlayCommand();
    private final QualityCommand quality = new QualityCommand();
    private final ReloadCommand reload = new ReloadCommand();
    private final ResumeCommand resume = new ResumeCommand();
    private final ScreenCreateCommand create = new ScreenCreateCommand();
    private final SeekCommand seek = new SeekCommand();
    private final StopCommand stop = new StopCommand();
    private final SubtitleCommand subtitle = new SubtitleCommand();

    /**
     * The bare command with no arguments shows help, gated by the same node as the explicit help
     * subcommand.
     */
    void root(CommandSender sender) {
        if (!hasPermission(sender, "mccinema.help")) return;
        help.onExecute(sender);
    }

    void help(CommandSender sender, String subcommand) {
        if (!hasPermission(sender, "mccinema.help")) return;
        help.onExecute(sender);
    }

    void create(Player player, String subcommand, String name) {
        if (!hasPermission(player, "mccinema.create")) return;
        create.onExecute(player, name);
    }

    /**
     * The create variants differ only in which arguments they forward; all of them share the
     * mccinema.create node.
     */
    void createWithAspect(Player player, String subcommand, String name, AspectRatio aspect) {
        if (!hasPermission(player, "mccinema.create")) return;
        create.onExecute(player, name, aspect);
    }

    /**
     * Here the aspect arrives as text and is converted with AspectRatio.fromString before it
     * reaches ScreenCreateCommand, whereas createWithAspect already receives the enum.
     */
    void createWithDisplayAspect(Player player, String subcommand, String name, String aspect) {
        if (!hasPermission(player, "mccinema.create")) return;
        create.onExecute(player, name, AspectRatio.fromString(aspect));
    }

    void createWithSize(Player player, String subcommand, String name, AspectRatio aspect, int width, int height) {
        if (!hasPermission(player, "mccinema.create")) return;
        create.onExecute(player, name, aspect, width, height);
    }

    void createWithDisplayAspectAndSize(Player player, String subcommand, String name, String aspect, int width, int height) {
        if (!hasPermission(player, "mccinema.create")) return;
        create.onExecute(player, name, AspectRatio.fromString(aspect), width, height);
    }

    void delete(CommandSender sender, String subcommand, Screen screen) {
        if (!hasPermission(sender, "mccinema.delete")) return;
        delete.onExecute(sender, screen);
    }

    /**
     * Listing with no type and the explicit screens form both show screens; only listVideos lists
     * files, and all three use mccinema.list.
     */
    void list(CommandSender sender, String subcommand) {
        if (!hasPermission(sender, "mccinema.list")) return;
        list.listScreens(sender);
    }

    void listScreensExplicit(CommandSender sender, String subcommand, String type) {
        if (!hasPermission(sender, "mccinema.list")) return;
        list.listScreens(sender);
    }

    void listVideos(CommandSender sender, String subcommand, String type) {
        if (!hasPermission(sender, "mccinema.list")) return;
        list.listVideos(sender);
    }

    void info(CommandSender sender, String subcommand, Screen screen) {
        if (!hasPermission(sender, "mccinema.info")) return;
        info.onExecute(sender, screen);
    }

    /**
     * PlayCommand takes the screen and the request before the sender, the reverse of the order
     * most handlers here use.
     */
    void play(CommandSender sender, String subcommand, Screen screen, PlayRequest request) {
        if (!hasPermission(sender, "mccinema.play")) return;
        play.onExecute(screen, request, sender);
    }

    /**
     * Pause, resume, stop and seek all share the mccinema.control node rather than having one node
     * each.
     */
    void pause(CommandSender sender, String subcommand, Screen screen) {
        if (!hasPermission(sender, "mccinema.control")) return;
        pause.onExecute(sender, screen);
    }

    void resume(CommandSender sender, String subcommand, Screen screen) {
        if (!hasPermission(sender, "mccinema.control")) return;
        resume.onExecute(sender, screen);
    }

    void stop(CommandSender sender, String subcommand, Screen screen) {
        if (!hasPermission(sender, "mccinema.control")) return;
        stop.onExecute(sender, screen);
    }

    void seek(CommandSender sender, String subcommand, Screen screen, Long time) {
        if (!hasPermission(sender, "mccinema.control")) return;
        seek.onExecute(sender, screen, time);
    }

    /**
     * Cropping starts here with a screen; save, reset and cancel below are separate invocations
     * that pass only the player to CropCommand.
     */
    void crop(Player player, String subcommand, Screen screen) {
        if (!hasPermission(player, "mccinema.crop")) return;
        crop.start(player, screen);
    }

    void cropSave(Player player, String subcommand, String action) {
        if (!hasPermission(player, "mccinema.crop")) return;
        crop.save(player);
    }

    void cropReset(Player player, String subcommand, String action) {
        if (!hasPermission(player, "mccinema.crop")) return;
        crop.reset(player);
    }

    void cropCancel(Player player, String subcommand, String action) {
        if (!hasPermission(player, "mccinema.crop")) return;
        crop.cancel(player);
    }

    void subtitle(Player player, String subcommand, Screen screen) {
        if (!hasPermission(player, "mccinema.subtitle")) return;
        subtitle.show(player, screen);
    }

    /**
     * Personal subtitle control uses mccinema.subtitle; the toggle passes a null track, while
     * select passes the chosen one.
     */
    void subtitleToggle(Player player, String subcommand, Screen screen, String action) {
        if (!hasPermission(player, "mccinema.subtitle")) return;
        subtitle.personal(player, screen, action, null);
    }

    void subtitleSelect(Player player, String subcommand, Screen screen, String action, String track) {
        if (!hasPermission(player, "mccinema.subtitle")) return;
        subtitle.personal(player, screen, action, track);
    }

    /**
     * Server-wide subtitle changes require the separate mccinema.subtitle.admin node; as with
     * personal control, the track is null for a toggle.
     */
    void subtitleGlobalToggle(CommandSender sender, String subcommand, Screen screen, String scope, String action) {
        if (!hasPermission(sender, "mccinema.subtitle.admin")) return;
        subtitle.global(sender, screen, action, null);
    }

    void subtitleGlobalSelect(CommandSender sender, String subcommand, Screen screen, String scope, String action, String track) {
        if (!hasPermission(sender, "mccinema.subtitle.admin")) return;
        subtitle.global(sender, screen, action, track);
    }

    /**
     * DownloadCommand, like PlayCommand, receives the request before the sender.
     */
    void download(CommandSender sender, String subcommand, DownloadRequest request) {
        if (!hasPermission(sender, "mccinema.download")) return;
        download.onExecute(request, sender);
    }

    void media(CommandSender sender, String subcommand) {
        if (!hasPermission(sender, "mccinema.media")) return;
        media.show(sender);
    }

    void mediaRetry(CommandSender sender, String subcommand, String action) {
        if (!hasPermission(sender, "mccinema.media")) return;
        media.retry(sender);
    }

    /**
     * DebugCommand works from a flat argument list, so the parsed screen is turned back into its
     * name after the subcommand, followed in the variants below by the setting and then the value.
     */
    void debug(Player player, String subcommand, Screen screen) {
        if (!hasPermission(player, "mccinema.debug")) return;
        debug.onExecute(CommandInput.arguments(subcommand, screen.getName()), player);
    }

    void debugSetting(Player player, String subcommand, Screen screen, String setting) {
        if (!hasPermission(player, "mccinema.debug")) return;
        debug.onExecute(CommandInput.arguments(subcommand, screen.getName(), setting), player);
    }

    void debugValue(Player player, String subcommand, Screen screen, String setting, String value) {
        if (!hasPermission(player, "mccinema.debug")) return;
        debug.onExecute(CommandInput.arguments(subcommand, screen.getName(), setting, value), player);
    }

    /**
     * The quality commands are gated by mccinema.debug rather than by a node of their own.
     */
    void quality(CommandSender sender, String subcommand, Screen screen) {
        if (!hasPermission(sender, "mccinema.debug")) return;
        quality.show(sender, screen);
    }

    void qualityShow(CommandSender sender, String subcommand, Screen screen, String action) {
        if (!hasPermission(sender, "mccinema.debug")) return;
        quality.show(sender, screen);
    }

    /**
     * Maps to the QUALITY preset; the balanced and performance methods below map to BALANCED and
     * PERFORMANCE the same way.
     */
    void qualityHigh(CommandSender sender, String subcommand, Screen screen, String preset) {
        if (!hasPermission(sender, "mccinema.debug")) return;
        quality.apply(sender, screen, QualityCommand.QualityPreset.QUALITY);
    }

    void qualityBalanced(CommandSender sender, String subcommand, Screen screen, String preset) {
        if (!hasPermission(sender, "mccinema.debug")) return;
        quality.apply(sender, screen, QualityCommand.QualityPreset.BALANCED);
    }

    void qualityPerformance(CommandSender sender, String subcommand, Screen screen, String preset) {
        if (!hasPermission(sender, "mccinema.debug")) return;
        quality.apply(sender, screen, QualityCommand.QualityPreset.PERFORMANCE);
    }

    void reload(CommandSender sender, String subcommand) {
        if (!hasPermission(sender, "mccinema.reload")) return;
        reload.onExecute(sender);
    }

    /**
     * Returns true when the sender holds the node; otherwise it sends the refusal message itself,
     * so callers only need to return on false.
     */
    private static boolean hasPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        sender.sendMessage(Component.text("You don't have permission to use this command.", NamedTextColor.RED));
        return false;
    }
}
