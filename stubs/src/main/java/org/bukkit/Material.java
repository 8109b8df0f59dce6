// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit;

public enum Material {
    AIR, STONE, GLASS, WATER, MAP, FILLED_MAP, ITEM_FRAME, GLOW_ITEM_FRAME;

    public boolean isAir() { return this == AIR; }

    public boolean isSolid() { return this == STONE || this == GLASS; }
}
