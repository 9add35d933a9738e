// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean hasPermission(String name);

    String getName();
}
