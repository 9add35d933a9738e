// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit;

public enum SoundCategory { MASTER, PLAYERS }
