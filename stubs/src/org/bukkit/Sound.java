// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit;

public enum Sound { ITEM_LODESTONE_COMPASS_LOCK, BLOCK_AMETHYST_BLOCK_CHIME, BLOCK_NOTE_BLOCK_CHIME }
