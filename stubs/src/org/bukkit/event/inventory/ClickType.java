// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.inventory;

public enum ClickType { LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK, DROP, SWAP_OFFHAND }
