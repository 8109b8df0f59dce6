// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.event;

/**
 * Three of the real six priorities, kept in their real relative order.
 */
public enum EventPriority { NORMAL, HIGH, MONITOR }
