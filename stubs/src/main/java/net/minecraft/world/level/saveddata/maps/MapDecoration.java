// Stand-in for Minecraft server internals (net.minecraft, Mojang names): not the real server; only what the map sender calls.
package net.minecraft.world.level.saveddata.maps;

public class MapDecoration {
}
