// Stand-in for Minecraft server internals (net.minecraft, Mojang names): not the real server; only what the map sender calls.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
    /** A rectangle of map colours, row-major, width x height, placed at (startX, startY). */
    public record MapPatch(int startX, int startY, int width, int height, byte[] mapColors) {
    }
}
