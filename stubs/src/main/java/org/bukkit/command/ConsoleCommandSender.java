// Stand-in for the Bukkit API: the server console; it prints what it is sent and holds every permission.
package org.bukkit.command;

import java.util.function.Consumer;

public class ConsoleCommandSender implements CommandSender {
    private final Consumer<String> out;

    public ConsoleCommandSender(Consumer<String> out) {
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        out.accept(message);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
