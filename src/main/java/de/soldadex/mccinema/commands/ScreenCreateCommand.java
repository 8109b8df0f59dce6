package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.AspectRatio;
import de.soldadex.mccinema.screen.Screen;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/**
 * Creates a screen on the wall the player looks at.
 */
public class ScreenCreateCommand {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /** How far away the wall may be. */
    private static final double REACH = 32;

    private final MCCinema plugin = MCCinema.getInstance();

    public void onExecute(Player player, String name) {
        onExecute(player, name, AspectRatio.WIDESCREEN);
    }

    /** Uses the ratio's default size; CUSTOM has none. */
    public void onExecute(Player player, String name, AspectRatio aspect) {
        if (aspect == AspectRatio.CUSTOM) {
            player.sendMessage(MM.deserialize("<red>A custom screen needs a size: <white>/mcc create " + name + " custom <width> <height>"));
            return;
        }
        onExecute(player, name, aspect, aspect.getDefaultWidth(), aspect.getDefaultHeight());
    }

    /** Width and height in maps (the command tree keeps them within 1..64 and 1..32). */
    public void onExecute(Player player, String name, AspectRatio aspect, int width, int height) {
        if (plugin.getScreenManager().getScreen(name).isPresent()) {
            player.sendMessage(MM.deserialize("<red>A screen named <white>" + MM.escapeTags(name) + "</white> already exists."));
            return;
        }
        RayTraceResult target = player.rayTraceBlocks(REACH);
        if (target == null || target.getHitBlock() == null) {
            player.sendMessage(MM.deserialize("<red>Look at a wall within " + (int) REACH + " blocks to place the screen."));
            return;
        }
        BlockFace face = target.getHitBlockFace();
        if (face != BlockFace.NORTH && face != BlockFace.SOUTH && face != BlockFace.EAST && face != BlockFace.WEST) {
            player.sendMessage(MM.deserialize("<red>Look at the side of a block: screens hang on walls."));
            return;
        }
        Screen screen = plugin.getScreenManager().createScreen(name, target.getHitBlock(), face, width, height, aspect);
        player.sendMessage(MM.deserialize("<green>Created screen <white>" + MM.escapeTags(screen.getName()) + "</white> <gray>("
                + width + "×" + height + " maps, " + screen.getPixelWidth() + "×" + screen.getPixelHeight() + " pixels, "
                + aspect.getDisplayName() + ")\n<gray>Play a video with <white>/mcc play " + MM.escapeTags(screen.getName()) + " <file>"));
    }
}
