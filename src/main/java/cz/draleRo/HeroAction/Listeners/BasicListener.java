/*
 * Keeps a per-player action running in step with joins, quits and world changes, and on join may
 * show an update notice. Each handler asks the plugin's ActionUtils whether actions are limited to
 * custom worlds, whether the player is in one, and whether the player's name is already in the
 * scheduler collection, then starts or stops the action. On join, after the action step, an update
 * notice is built and scheduled when UpdateUtils reports both a found update and a needed one.
 * Config key, permission and message text come from static tables filled once at class load; each
 * table's index array must be filled before the strings that use it.
 */
package cz.draleRo.HeroAction.Listeners;

import cz.draleRo.HeroAction.Main;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

/**
 * Instances need the plugin's Main, which supplies the config, scheduler and every utility object
 * used here.
 */
public class BasicListener implements Listener {
	
	private Main main;

	public BasicListener(Main main) {
		this.main = main;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		Player p = event.getPlayer();
		// The action is started before the notice check, so the early return at the permission
		// check never skips it.
		if (main.getActionUtils().onlyInCustomWorlds()) {
			if (main.getActionUtils().isInCustomWorld(p))
				main.getActionUtils().startAction(p);
		} else
			main.getActionUtils().startAction(p);
		
		// With the config flag on, every joining player may see the notice; with it off or missing
		// (Bukkit returns false), only players holding the permission pass.
		if (!main.getConfig().getBoolean(stringTable[intTable[0]]))
			if(!p.hasPermission(stringTable[intTable[1]]))
				return;
		
		
		// Both checks must hold, so a found update that is not needed produces no notice.
		if (main.getUpdateUtils().isFoundUpdate()) {
			if (main.getUpdateUtils().needUpdate()) {
				// The Runnable's fields are evaluated now, at join, not when the task runs 10
				// server ticks later. A version such as "1.2.3" is not a valid double, so parsing
				// throws here and no task is scheduled.
				Bukkit.getScheduler().scheduleSyncDelayedTask(main, new Runnable() {
					
					PluginManager pm = Bukkit.getPluginManager();
					Plugin pl = pm.getPlugin(messages[messageIndexes[0]]);
					PluginDescriptionFile desc = pl.getDescription();
					double latestVersion = Double.parseDouble(main.getUpdateUtils().getLatestVersion());
					double currentVersion = Double.valueOf(desc.getVersion());
					@Override
					public void run() {
						// The notice is framed by the separator lines, and the lines holding only
						// the prefix act as blank lines between sections.
						p.sendMessage(main.getUtils().getPrefix() + messages[messageIndexes[1]]);
						p.sendMessage(main.getUtils().getPrefix() + messages[messageIndexes[2]] + currentVersion + messages[messageIndexes[3]]);
						p.sendMessage(main.getUtils().getPrefix() + messages[messageIndexes[4]] + latestVersion + messages[messageIndexes[5]]);
						p.sendMessage(main.getUtils().getPrefix());
				      	// The clickable part shows a hover text and, on click, makes the player
				      	// run the update command text from the messages table.
				      	TextComponent updateMessage = new TextComponent(messages[messageIndexes[6]]);
				      	updateMessage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(messages[messageIndexes[7]]).create()));
				      	updateMessage.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, messages[messageIndexes[8]]));
				      	// The line is assembled as the leading text, then the prefix, then the
				      	// label, then the clickable component, and is sent through the Spigot API
				      	// so the hover and click events survive.
				      	TextComponent updateLine = new TextComponent(messages[messageIndexes[9]]);
				      	updateLine.addExtra(new TextComponent(main.getUtils().getPrefix()));
				      	updateLine.addExtra(new TextComponent(messages[messageIndexes[10]]));
				      	updateLine.addExtra(updateMessage);
				      	p.spigot().sendMessage(updateLine);
				      	p.sendMessage(main.getUtils().getPrefix());
				      	p.sendMessage(main.getUtils().getPrefix() + messages[messageIndexes[11]]);
				      	// The news text is read from UpdateUtils when the task runs, unlike the
				      	// two versions captured at join.
				      	p.sendMessage(main.getUtils().getPrefix() + messages[messageIndexes[12]] + main.getUpdateUtils().getNews());
				      	p.sendMessage(main.getUtils().getPrefix() + messages[messageIndexes[13]]);
				      	
					}

					// Base64-decodes the text and XORs it with the repeating key.
					private static String decryptXor(String string, String key) {
						string = new String(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8)),
								StandardCharsets.UTF_8);
						StringBuilder stringBuilder = new StringBuilder();
						char[] keyChars = key.toCharArray();
						int keyIndex = 0;
						char[] chars = string.toCharArray();
						int length = chars.length;
						int index = 0;
						// The key index advances with the text index and wraps by modulo. With a
						// 3-character key, character 4 uses key character 1. An empty key with
						// non-empty text throws ArithmeticException.
						while (isBelow(index, length)) {
							char c = chars[index];
							stringBuilder.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
							++keyIndex;
							++index;
						}
						return String.valueOf(stringBuilder);
					}

					// Message strings, decoded once when the class loads.
					static {
						// The index table must be filled first because initMessages reads it for
						// both the array size and every slot.
						initMessageIndexes();
						initMessages();
					}

					// Every messages lookup goes through this table, so changing a value changes
					// which text a slot reads.
					private static void initMessageIndexes() {
						messageIndexes = new int[15];
						messageIndexes[0] = ((0x29 ^ 0x21 ^ 1) & (0x96 ^ 0x8B ^ (0xA6 ^ 0xB2) ^ -1));
						messageIndexes[1] = 1;
						messageIndexes[2] = 2;
						messageIndexes[3] = 3;
						messageIndexes[4] = 0xA2 ^ 0xA6;
						messageIndexes[5] = 0x78 ^ 0x7D;
						messageIndexes[6] = (25 + 33 - 29 + 170 ^ 55 + 123 - 22 + 37);
						messageIndexes[7] = (0x91 ^ 0x8C ^ (0x2F ^ 0x35));
						messageIndexes[8] = (0x51 ^ 0x59);
						messageIndexes[9] = 0x7F ^ 0x76;
						messageIndexes[10] = (7 ^ 0xD);
						messageIndexes[11] = (65 + 134 - 96 + 31 ^ 5 + 23 - -17 + 96);
						messageIndexes[12] = 0x80 ^ 0x8C;
						messageIndexes[13] = 0x1B ^ 0x16;
						messageIndexes[14] = 0x8B ^ 0x85;
					}

					private static boolean isBelow(int value, int limit) {
						return value < limit;
					}

					// Decrypts Base64 DES text with the first 8 bytes of the key's digest.
					private static String decryptDes(String string, String key) {
						try {
							SecretKeySpec keySpec = new SecretKeySpec(
									Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)),
											messageIndexes[8]), "DES");
							Cipher cipher = Cipher.getInstance("DES");
							// Cipher.DECRYPT_MODE has the value 2, and the mode is read from the
							// table.
							cipher.init(messageIndexes[2], keySpec);
							return new String(
									cipher.doFinal(
											Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))),
									StandardCharsets.UTF_8);
						} catch (Exception exception) {
							// Any failure is only printed, and the method then returns null
							// instead of throwing.
							exception.printStackTrace();
						}
						return null;
					}

					// Decrypts Base64 text with a key made from the whole digest of the key text.
					private static String decryptWithFullKey(String string, String key) {
						try {
							SecretKeySpec keySpec = new SecretKeySpec(
									MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)),
									"");
							Cipher cipher = Cipher.getInstance("");
							cipher.init(messageIndexes[2], keySpec);
							return new String(
									cipher.doFinal(
											Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))),
									StandardCharsets.UTF_8);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
						return null;
					}

					private static void initMessages() {
						// The array length comes from messageIndexes[14], so every index assigned
						// below must be smaller than it. Otherwise class loading fails with
						// ArrayIndexOutOfBoundsException.
						messages = new String[messageIndexes[14]];
						messages[messageIndexes[0]] = "HeroAction";
						messages[messageIndexes[1]] = "§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■";
						messages[messageIndexes[2]] = "§cYou are using an old version! §e(";
						messages[messageIndexes[3]] = ")";
						messages[messageIndexes[4]] = "§aNew version: §e(";
						messages[messageIndexes[5]] = ")";
						messages[messageIndexes[6]] = "§a/heroaction update";
						messages[messageIndexes[7]] = "§7Click to download the update";
						messages[messageIndexes[8]] = "/heroaction update";
						messages[messageIndexes[9]] = "";
						messages[messageIndexes[10]] = "§eUpdate plugin using: ";
						messages[messageIndexes[11]] = "";
						messages[messageIndexes[12]] = "§bNews: ";
						messages[messageIndexes[13]] = "§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■";
					}

					// These two fields have no initializers, so the static block above, which runs
					// first, is not undone. Adding "= null" here would clear the tables after they
					// were filled.
					private static String[] messages;

					private static int[] messageIndexes;
				},10);
				
			}
		}
		
	}
	
	@EventHandler
	public void onLeave(PlayerQuitEvent event) {
		Player p = event.getPlayer();
		// The scheduler collection is keyed by player name, and stopping happens only for players
		// with a running entry.
		if(main.getActionUtils().getScheduler().contains(p.getName()))
			main.getActionUtils().stopScheduler(p, true);
	}
	
	@EventHandler
	public void onWorldChange(PlayerChangedWorldEvent event) {
		Player p = event.getPlayer();
		// When actions are not limited to custom worlds, a world change does nothing and the
		// action started at join keeps running.
		if(main.getActionUtils().onlyInCustomWorlds()) {
			if(main.getActionUtils().isInCustomWorld(p)) {
				// The contains check keeps a second action from starting for a player who already
				// has one.
				if(!main.getActionUtils().getScheduler().contains(p.getName()))
					main.getActionUtils().startAction(p);
			} else {
				if(main.getActionUtils().getScheduler().contains(p.getName()))
					main.getActionUtils().stopScheduler(p, true);
			}
		}
	}
	
	private static int[] intTable;

	// Config key and permission strings, decoded once when the class loads.
	static {
		// intTable must be filled before stringTable, whose size and slots are read from it.
		initIntTable();
		initStringTable();
	}

	private static void initIntTable() {
		intTable = new int[4];
		intTable[0] = ((0xA ^ 0x3C ^ (0x80 ^ 0xAE)) & (0x44 ^ 0x4A ^ (0x89 ^ 0x9F) ^ -1));
		intTable[1] = 1;
		intTable[2] = 2;
		intTable[3] = 9 ^ 1;
	}

	// Decrypts Base64 DES text with the first 8 bytes of the key's digest.
	private static String Des(String string, String key) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(
					Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)),
							intTable[3]), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(intTable[2], keySpec);
			return new String(cipher.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception exception) {
			// Errors are printed and null is returned, so callers must handle a null result.
			exception.printStackTrace();
		}
		return null;
}

	private static boolean isLess(int value, int limit) {
		return value < limit;
	}

	/**
	 * This field is declared after the static block but has no initializer, so the value written
	 * by initStringTable stays.
	 */
	private static String[] stringTable;

	private static void initStringTable() {
		// The table has room for two entries: the config flag key read in onJoin and the
		// permission node checked there.
		stringTable = new String[intTable[2]];
		stringTable[intTable[0]] = "Update_notice_to_everyone";
		stringTable[intTable[1]] = "HeroAction.notice";
	}

	// Base64-decodes the text and XORs it with the repeating key.
	private static String Enc(String string, String key) {
		string = new String(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
		StringBuilder stringBuilder = new StringBuilder();
		char[] keyChars = key.toCharArray();
		// Both counters start from intTable[0] and advance together. The key position wraps by
		// modulo, so an empty key with non-empty text throws ArithmeticException.
		int keyIndex = intTable[0];
		char[] chars;
		int length = (chars = string.toCharArray()).length;
		int index = intTable[0];
		while (isLess(index, length)) {
			char c = chars[index];
			stringBuilder.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
			++keyIndex;
			++index;
		}
		return String.valueOf(stringBuilder);
	}
}
