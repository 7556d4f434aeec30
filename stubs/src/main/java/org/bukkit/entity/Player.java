// Stand-in for the Bukkit API: an online player; prints what the player would see and hear.
package org.bukkit.entity;

import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final Consumer<String> out;
    private final Set<String> permissions;
    private final Spigot spigot = new Spigot();
    private World world;
    private double health = 20;
    private int foodLevel = 20;
    private String actionBar;

    /** permissions: the nodes this player holds, lower case. */
    public Player(String name, World world, Set<String> permissions, Consumer<String> out) {
        this.name = name;
        this.permissions = permissions;
        this.world = world;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public Location getLocation() {
        return new Location();
    }

    public double getHealth() {
        return health;
    }

    /**
     * There is no range check here, whereas Bukkit throws IllegalArgumentException for health
     * below 0 or above the maximum.
     */
    public void setHealth(double health) {
        this.health = health;
    }

    public double getMaxHealth() {
        return 20;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    @Override
    public boolean hasPermission(String name) {
        // Only nodes granted to this player count, so permissions that a real server gives by
        // default or to operators are never held here.
        return permissions.contains(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void sendMessage(String message) {
        out.accept("[" + name + "] " + message);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out.accept("[" + name + " sound] " + sound);
    }

    public Spigot spigot() {
        return spigot;
    }

    public class Spigot {
        public void sendMessage(BaseComponent component) {
            String click = clickCommand(component);
            Player.this.sendMessage(component.toLegacyText() + (click == null ? "" : " [click: " + click + "]"));
        }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (type != ChatMessageType.ACTION_BAR) {
                Player.this.sendMessage(text);
            } else if (!text.equals(actionBar)) {
                actionBar = text;
                out.accept("[" + name + " action bar] " + text);
            }
        }

        private String clickCommand(BaseComponent component) {
            ClickEvent click = component.getClickEvent();
            if (click != null) {
                return click.getValue();
            }
            if (component.getExtra() != null) {
                for (BaseComponent extra : component.getExtra()) {
                    String command = clickCommand(extra);
                    if (command != null) {
                        return command;
                    }
                }
            }
            return null;
        }
    }
}
