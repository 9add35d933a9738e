// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL }
