// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
