// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit;

public enum SoundCategory { MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI }
