// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event;

/** Handlers run in this order, LOWEST first and MONITOR last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
