// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
