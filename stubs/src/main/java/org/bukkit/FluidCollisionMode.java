// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit;

public enum FluidCollisionMode { NEVER }
