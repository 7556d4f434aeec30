/*
 * Shows rotating action-bar messages to online players and lets a timed broadcast temporarily
 * replace them. Per-player state lives in maps keyed by player name: the current message index,
 * seconds shown, seconds waited and a blank-pause flag, with the scheduler list marking which
 * players are active. startAction registers a player, startRefreshAction advances that state once
 * per second, and startSendAction resends the current text every tick through formatText.
 * startBroadcast counts broadcast_duration down each second and, when it runs out, clears the
 * broadcast fields and re-registers online players.
 */
package cz.draleRo.HeroAction.Utils;

import cz.draleRo.HeroAction.Main;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class ActionUtils {
    private Main main;
    /**
     * Index into Messages.list of the message each player currently sees.
     */
    private HashMap<String, Integer> message;
    private HashMap<String, Boolean> emptyMessages;
    private String broadcast_message;
    private HashMap<String, Integer> wait;
    /**
     * Names of active players; both repeating tasks skip anyone not listed here.
     */
    private ArrayList<String> scheduler;
    /**
     * Seconds left on the current broadcast, or null when none is set.
     */
    private Integer broadcast_duration;
    /**
     * Seconds the current message has been shown; wait counts the pause seconds that follow it.
     */
    private HashMap<String, Integer> count;
    private BukkitTask broadcast_scheduler;
    private boolean broadcast_enabled;

    public ActionUtils(Main main){
        this.main = main;
        this.scheduler = new ArrayList<>();
        this.message = new HashMap<>();
        this.count = new HashMap<>();
        this.wait = new HashMap<>();
        this.emptyMessages = new HashMap<>();
        this.broadcast_enabled = false;
    }

    public void setBroadcast_enabled(boolean broadcast_enabled) {
        this.broadcast_enabled = broadcast_enabled;
    }

    public boolean isBroadcast_enabled() {
        return broadcast_enabled;
    }

    public Integer getBroadcast_duration() {
        return broadcast_duration;
    }

    public void setBroadcast_duration(Integer broadcast_duration) {
        this.broadcast_duration = broadcast_duration;
    }

    public BukkitTask getBroadcast_scheduler() {
        return broadcast_scheduler;
    }

    public void setBroadcast_message(String broadcast_message) {
        this.broadcast_message = broadcast_message;
    }

    /**
     * These getters return the maps themselves, so a caller's changes alter the live per-player
     * state.
     */
    public HashMap<String, Integer> getCount() {
        return count;
    }

    public HashMap<String, Integer> getMessage() {
        return message;
    }

    public HashMap<String, Integer> getWait() {
        return wait;
    }

    public ArrayList<String> getScheduler() {
        return scheduler;
    }

    public HashMap<String, Boolean> getEmptyMessages() {
        return emptyMessages;
    }

    public String getBroadcast_message() {
        return broadcast_message;
    }

    public Main getMain() {
        return main;
    }

    public boolean onlyInCustomWorlds(){
        return main.getConfig().getBoolean("Messages.only_in_custom_worlds");
    }

    /**
     * A world counts only if its name exactly matches an entry of Custom_Worlds, case included.
     */
    public boolean isInCustomWorld(Player p){
        for(String w : main.getConfig().getStringList("Custom_Worlds"))
            if(p.getWorld().getName().equals(w))
                return true;

        return false;
    }

    private void playSound(Player player){
        // The value NONE turns sound off; any other value must be a Sound constant name, because
        // Sound.valueOf throws for unknown names.
        if(!(main.getConfig().getString("Messages.sound").equals("NONE"))){
            Sound sound = Sound.valueOf(main.getConfig().getString("Messages.sound"));
            player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
        }
    }

    /**
     * Picks a random index into Messages.list and retries recursively until it differs from the
     * index the player already has.
     */
    private int generateRandom(String playername){
        int rand = new Random().nextInt(this.main.getConfig().getStringList("Messages.list").size());

        // avoid picking the message the player is already seeing
        if(this.main.getConfig().getStringList("Messages.list").size() > 0 && this.message.get(playername) != null)
            if(rand == this.message.get(playername))
                return generateRandom(playername);

        return rand;
    }

    /**
     * Only missing entries are filled, so a player paused with stopScheduler(p, false) keeps its
     * counters and resumes at the same message and timing.
     */
    public void startAction(Player p){
        if(!(this.message.containsKey(p.getName()))){
            if(this.main.getConfig().getBoolean("Messages.random")){
                this.message.put(p.getName(), generateRandom(p.getName()));
            }else{
                this.message.put(p.getName(), 0);
            }
        }
        if(!(this.count.containsKey(p.getName()))){
            this.count.put(p.getName(), 0);
        }
        if(!(this.wait.containsKey(p.getName()))){
            this.wait.put(p.getName(), 0);
        }
        if(!(this.emptyMessages.containsKey(p.getName()))){
            this.emptyMessages.put(p.getName(), false);
        }
        if(!(this.scheduler.contains(p.getName()))){
            this.scheduler.add(p.getName());
        }
    }

    /**
     * With clear_list true all per-player state is dropped, so the next startAction begins from a
     * fresh index and zeroed counters; with false the player is only paused.
     */
    public void stopScheduler(Player p, boolean clear_list){
        if(this.scheduler.contains(p.getName())){
            this.scheduler.remove(p.getName());
            if(clear_list){
                this.message.remove(p.getName());
                this.count.remove(p.getName());
                this.wait.remove(p.getName());
                this.emptyMessages.remove(p.getName());
            }
        }
    }

    /**
     * After cancelling the countdown, every online player is re-registered, except that players
     * outside custom worlds stay paused when only_in_custom_worlds is set.
     */
    private void stopBroadcast(){
        if(this.broadcast_scheduler != null){
            this.broadcast_scheduler.cancel();
            this.broadcast_scheduler = null;
        }
        for(Player p : Bukkit.getOnlinePlayers()){
            stopScheduler(p, false);
            if(!onlyInCustomWorlds() || isInCustomWorld(p)){
                startAction(p);
            }
        }
    }

    public void startBroadcast(){
        // A running broadcast is ended first so only one countdown task exists at a time.
        if(broadcast_scheduler != null){
            stopBroadcast();
        }

        // Fires after 20 ticks and every 20 ticks after that, so one decrement per second; with a
        // duration of 3 it becomes 2, 1 and 0 over three seconds, and on the fourth run the fields
        // are cleared.
        this.broadcast_scheduler = Bukkit.getScheduler().runTaskTimer(this.main, () -> {
            if(broadcast_duration > 0){
                broadcast_duration -= 1;
            }else{
                broadcast_enabled = false;
                broadcast_duration = null;
                broadcast_message = null;
                stopBroadcast();
            }
        }, 20, 20);
    }

    public void startSendAction(){
        // A period of one tick resends the action bar constantly so it never fades while a message
        // is due.
        Bukkit.getScheduler().runTaskTimer(this.main, () -> {
            for(Player p : Bukkit.getOnlinePlayers()){
                if(scheduler.contains(p.getName())){
                    // While a broadcast is on it replaces the normal messages; once its duration
                    // reaches 0 nothing is sent until the countdown task clears the broadcast.
                    if(broadcast_enabled){
                        if(broadcast_duration > 0){
                            this.main.getActionBarAPI().sendActionBar(p, broadcast_message.replace("%player%", p.getName()));
                            continue;
                        }else{
                            continue;
                        }
                    }
                    if(!(this.main.getUtils().isIgnoringMessages(p.getName()))){
                        // The index here is kept up to date by startRefreshAction.
                        String msg = this.main.getConfig().getStringList("Messages.list").get(this.message.get(p.getName()));
                        msg = formatText(p, msg);
                        // a blank action bar is shown during the pause between messages
                        if(emptyMessages.get(p.getName())) msg="§f";

                        this.main.getActionBarAPI().sendActionBar(p, msg);
                    }
                }
            }
        }, 0, 1);
    }

    public void startRefreshAction(){
        // Runs every 20 ticks, so count and wait are measured in seconds.
        Bukkit.getScheduler().runTaskTimer(this.main, () -> {
            for(Player p : Bukkit.getOnlinePlayers()){
                if(scheduler.contains(p.getName())){
                    // Bypassing players lose all their state and are not re-added by this task.
                    if(this.main.getConfig().getBoolean("Messages.bypass") && p.hasPermission("HeroAction.bypass")){
                        stopScheduler(p, true);
                        continue;
                    }
                    // A count of 0 marks the first second of a message, so the sound plays once
                    // per message.
                    if(this.count.get(p.getName()) == 0){
                        playSound(p);
                    }
                    int list_size = this.main.getConfig().getStringList("Messages.list").size();
                    int seconds_msg = this.main.getConfig().getInt("Messages.show_time");
                    int seconds_wait = this.main.getConfig().getInt("Messages.time_between_messages");
                    // With show_time 3 the count goes 0, 1, 2 and on the third run the pause
                    // begins; with time_between_messages 2 wait goes 1, 2 while the blank flag is
                    // set, and on the next run wait+1 exceeds 2, so the message advances and the
                    // counters reset.
                    if(this.count.get(p.getName())+1 < seconds_msg){
                        this.count.put(p.getName(), this.count.get(p.getName())+1);
                    }else{
                        if(this.wait.get(p.getName())+1 > seconds_wait) {
                            this.count.put(p.getName(), 0);
                            // After the last index the player wraps to 0, also in random mode.
                            if (this.message.get(p.getName()) + 1 < list_size) {
                                if (this.main.getConfig().getBoolean("Messages.random")) {
                                    this.message.put(p.getName(), generateRandom(p.getName()));
                                } else {
                                    this.message.put(p.getName(), this.message.get(p.getName()) + 1);
                                }
                            } else {
                                this.message.put(p.getName(), 0);
                            }
                            this.wait.put(p.getName(), 0);
                            this.emptyMessages.put(p.getName(), false);
                        }else{
                            this.wait.put(p.getName(), this.wait.get(p.getName())+1);
                            this.emptyMessages.put(p.getName(), true);
                        }
                    }
                }
            }
        }, 0, 20);
    }

    public String formatText(Player p, String msg){
        msg = msg.replace("%player%", p.getName());
        msg = msg.replace("%world%", p.getWorld().getName());
        msg = msg.replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()));
        msg = msg.replace("%max_players%", String.valueOf(Bukkit.getMaxPlayers()));

        // Date and time patterns are read from the config on every call, so config changes apply
        // on the next message.
        SimpleDateFormat format = new SimpleDateFormat(main.getConfig().getString("Variables.Date"));
        msg = msg.replace("%date%", format.format(new Date()));

        SimpleDateFormat format2 = new SimpleDateFormat(main.getConfig().getString("Variables.Time"));
        msg = msg.replace("%time%", format2.format(new Date()));

        // Memory figures are whole megabytes from integer division, and used memory is total minus
        // free.
        if(msg.contains("%total_memory%") || msg.contains("%free_memory%") || msg.contains("%used_memory%")) {
            Runtime runtime = Runtime.getRuntime();
            long total_memory = runtime.totalMemory() / 1024 / 1024;
            long free_memory = runtime.freeMemory() / 1024 / 1024;
            long used_memory = total_memory - free_memory;
            msg = msg.replace("%total_memory%", total_memory+" MB");
            msg = msg.replace("%free_memory%", free_memory+" MB");
            msg = msg.replace("%used_memory%", used_memory+" MB");
        }

        if(msg.contains("%health%")){
            // one heart per two health points, with an optional half heart
            int health = (int) (p.getHealth() / 2 + 0.5), max_health = (int) (p.getMaxHealth() / 2), empty_hearts = max_health-health;
            // For 15 health: 7.5 rounds to 8, max 20 gives 10 hearts and 2 empty, half is true so
            // health drops to 7, giving 7 full, 1 half and 2 empty icons.
            boolean half = ((p.getHealth() / 2) % 1) != 0;
            if(half) health--;
            StringBuilder health_string = new StringBuilder();
            for(int i = 0; i < health; i++){
                health_string.append(main.getConfig().getString("Variables.Health.healthy"));
            }
            if(half)
                health_string.append(main.getConfig().getString("Variables.Health.half_heart"));
            for(int i = 0; i < empty_hearts; i++){
                health_string.append(main.getConfig().getString("Variables.Health.unhealthy"));
            }
            msg = msg.replace("%health%", health_string+"");
        }

        if(msg.contains("%food%")){
            // The food level is an int, so the division truncates before the 0.5 is added; a level
            // of 15 gives 7 full and 3 hunger icons.
            int food = (int) (p.getFoodLevel() / 2 + 0.5), max_food = 10, empty_food = max_food-food;
            StringBuilder food_string = new StringBuilder();
            for(int i = 0; i < food; i++){
                food_string.append(main.getConfig().getString("Variables.Food.full"));
            }

            for(int i = 0; i < empty_food; i++){
                food_string.append(main.getConfig().getString("Variables.Food.hunger"));
            }
            msg = msg.replace("%food%", food_string+"");
        }

        // PlaceholderAPI runs after the built-in placeholders, so it only sees tokens those steps
        // left untouched.
        if(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")){
            msg = PlaceholderAPI.setPlaceholders(p, msg);
        }

        // One random colour is chosen per call and replaces every %rainbow% in the message.
        if(msg.contains("%rainbow%")){
            int size = main.getConfig().getStringList("Variables.Rainbow").size();
            int random = new Random().nextInt(size);
            String color = main.getConfig().getStringList("Variables.Rainbow").get(random);
            msg = msg.replace("%rainbow%", color);
        }

        // This runs last, so & codes coming from config strings, placeholders and the rainbow
        // colour all become colour codes.
        msg = msg.replace("&", "§");
        return msg;
    }
}
