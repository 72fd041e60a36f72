/*
 * Handles chat commands that tell a player to hand over an item or leave a safe zone, then runs a
 * timed warning. Each command follows the same path: check the permission, resolve the named
 * online player into the shared target field, send messages to the sender and the target, then
 * broadcast. The broadcast reads target to exclude that player, so target must be assigned before
 * broadcastMsg is called. A repeating task then counts down from 5 and sends a final warning.
 */
package me.telviFen.Contrabanner;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Contrabanner extends JavaPlugin
{
	public final Logger logger = Logger.getLogger("Minecraft");
	public static Contrabanner plugin;
	/**
	 * Holds the player resolved by the most recent command and is overwritten on every call;
	 * broadcastMsg uses it to skip that player.
	 */
	public Player target;
	public String contra = ChatColor.AQUA + "[Contrabanner] " + ChatColor.RESET;
	
	@Override
	public void onDisable() 
	{
		PluginDescriptionFile pdfFile = this.getDescription();
		this.logger.info(pdfFile.getName() + " has been disabled.");
	}

	@Override
	public void onEnable() 
	{
		PluginDescriptionFile pdfFile = this.getDescription();
		this.logger.info(pdfFile.getName() + " Version " + pdfFile.getVersion() + " has been enabled.");
	}

	public boolean onCommand(final CommandSender sender, Command cmd, String commandLabel, String[] args) 
	{
		// These four labels share one branch because the lowercased label serves as both the item
		// word and the permission suffix; for example, /Bow gives "bow" and checks
		// contrabanner.bow.
		if (commandLabel.equalsIgnoreCase("sword") || commandLabel.equalsIgnoreCase("bow") || commandLabel.equalsIgnoreCase("arrow") || commandLabel.equalsIgnoreCase("drugs"))
		{
			final String item = commandLabel.toLowerCase();
			
			if (sender.hasPermission("contrabanner." + item)) 
			{			
				if (args.length < 1)
				{
					sender.sendMessage(contra + ChatColor.RED + "syntax: " + ChatColor.RESET + "/" + item + " <player>");
					return true;
				}
				
				else 
				{
					// getPlayer returns null when no online player matches, which the next check
					// reports as not found.
					target = sender.getServer().getPlayer(args[0]);
					
					if (target == null)
					{
						sender.sendMessage(contra + ChatColor.RED + "ERROR: " + ChatColor.RESET + "player not found.");
						return true;
					}
					
					// This compares references, so a player who names themself gets only the
					// target message and not a duplicate.
					if (sender != target)
					{
						sender.sendMessage(contra + "You have asked " + ChatColor.GOLD + target.getName() + ChatColor.RESET + " for his " + ChatColor.GOLD + item + ChatColor.RESET + ".");
					}
					target.sendMessage(contra + ChatColor.GOLD + sender.getName() + ChatColor.RESET + " has asked for your " + ChatColor.GOLD + item + ChatColor.RESET + ".");
					// Runs after target is set, so the target and the sender, who already got
					// their own messages, are left out of the broadcast.
					broadcastMsg(contra + ChatColor.GOLD + sender.getName() + ChatColor.RESET + " has asked " + ChatColor.GOLD + target.getName() + ChatColor.RESET + " for his "  + ChatColor.GOLD + item + ChatColor.RESET + ".", sender);
					
					// Runs at once (delay 0), then every 22 ticks. With n = 5, 4, 3, 2 and 1 it
					// sends the number to both players; at n = 0 it sends the warning; at n = -1
					// it cancels. That makes seven runs in total.
					new BukkitRunnable() {
						int n = 5;
						// Copies target into the task, because a later command can overwrite the
						// field while this countdown is still running.
						Player t = target; 
						CommandSender s = sender;
						public void run() {
							if (this.n > 0) {
								t.sendMessage(contra + n);
								if (s != t) {
									s.sendMessage(contra + n);
								}
							}
							else if (this.n > -1) {
								t.sendMessage(contra + "If you have not dropped the contraband item, you may be jailed or killed.");
								if (s != t) {
									s.sendMessage(contra + "If " + ChatColor.GOLD + t.getName() + ChatColor.RESET + " has not dropped the contraband item, you may jail or kill him.");
								}
							}
							else
							{
								this.cancel();
							}
							this.n--;
						}
					}.runTaskTimer(this, 0, 22);
					
					return true;
				}
			}
			else
			{
				noPerms(sender);
				return true;
			}
		}
		
		if (commandLabel.equalsIgnoreCase("ask"))
		{
			final String item;			
			if (sender.hasPermission("contrabanner.ask")) 
			{			
				if (args.length < 2)
				{
					sender.sendMessage(contra + ChatColor.RED + "syntax: " + ChatColor.RESET + "/ask <player> <item>");
					return true;
				}
				else
				{
					target = sender.getServer().getPlayer(args[0]);
					// The item is free text taken from the second argument, and any further
					// arguments are ignored.
					item = args[1];
					
					if (target == null)
					{
						sender.sendMessage(contra + ChatColor.RED + "ERROR: " + ChatColor.RESET + "player not found.");
						return true;
					}
					
					if (sender != target)
					{
						sender.sendMessage(contra + "You have asked " + ChatColor.GOLD + target.getName() + ChatColor.RESET + " for his " + ChatColor.GOLD + item + ChatColor.RESET + ".");
					}
					target.sendMessage(contra + ChatColor.GOLD + sender.getName() + ChatColor.RESET + " has asked for your " + ChatColor.GOLD + item + ChatColor.RESET + ".");
					broadcastMsg(contra + ChatColor.GOLD + sender.getName() + ChatColor.RESET + " has asked " + ChatColor.GOLD + target.getName() + ChatColor.RESET + " for his " + ChatColor.GOLD + item + ChatColor.RESET + ".", sender);
					
					new BukkitRunnable() {
						int n = 5;
						Player t = target; 
						CommandSender s = sender;
						public void run() {
							if (this.n > 0) {
								t.sendMessage(contra + n);
								if (s != t) {
									s.sendMessage(contra + n);
								}
							}
							else if (this.n > -1) {
								t.sendMessage(contra + "If you have not dropped the contraband item, you may be jailed or killed.");
								if (s != t) {
									s.sendMessage(contra + "If " + ChatColor.GOLD + t.getName() + ChatColor.RESET + " has not dropped the contraband item, you may jail or kill him.");
								}
							}
							else
							{
								this.cancel();
							}
							this.n--;
						}
					}.runTaskTimer(this, 0, 22);
				}
				
				// Reached after a successful countdown start; the usage and not-found paths return
				// earlier.
				return true;
			}
			else
			{
				noPerms(sender);
				return true;
			}
		}
		
		if (commandLabel.equalsIgnoreCase("out")) 
		{			
			if (sender.hasPermission("contrabanner.out"))
			{
				if (args.length < 1)
				{
					sender.sendMessage(contra + ChatColor.RED + "syntax: " + ChatColor.RESET + "/out <player>");
					return true;
				}
				
				else 
				{					
					target = sender.getServer().getPlayer(args[0]);
					
					if (target == null)
					{
						sender.sendMessage(contra + ChatColor.RED + "ERROR: " + ChatColor.RESET + "player not found.");
						return true;
					}
					
					if (sender != target)
					{
						sender.sendMessage(contra + "You have asked " + ChatColor.GOLD + target.getName() + ChatColor.RESET + " to leave the safe zone area.");
					}
					
					// Unlike the item commands, this path sends the target a request to leave the
					// safe zone and checks the contrabanner.out permission.
					target.sendMessage(contra + ChatColor.GOLD + sender.getName() + ChatColor.RESET + " has asked you to leave the safe zone.");
					broadcastMsg(contra + ChatColor.GOLD + sender.getName() + ChatColor.RESET + " has asked " + ChatColor.GOLD + target.getName() + ChatColor.RESET + " to leave the safe zone.", sender);
					
					new BukkitRunnable() {
						int n = 5;
						Player t = target; 
						CommandSender s = sender;
						public void run() {
							if (this.n > 0) {
								t.sendMessage(contra + n);
								if (s != t) {
									s.sendMessage(contra + n);
								}
							}
							else if (this.n > -1) {
								t.sendMessage(contra + "If you have not left the safe zone, you may be jailed or killed.");
								if (s != t) {
									s.sendMessage(contra + "If " + ChatColor.GOLD + t.getName() + ChatColor.RESET + " has not left the safe zone, you may jail or kill him.");
								}
							}
							else {
								this.cancel();
							}
							this.n--;
						}
					}.runTaskTimer(this, 0, 22);
					
					return true;
				}
			}
			else
			{
				noPerms(sender);
				return true;
			}
		}			
		// Also returns true for labels not matched above, so Bukkit never prints the command's
		// usage text.
		return true;
	}
		
	public void broadcastMsg(String message, CommandSender sender) 
	{
		// Only online players holding contrabanner.msg see the broadcast, except the current
		// target and the sender.
		for (Player online : Bukkit.getServer().getOnlinePlayers()) {
			// These are reference comparisons; a console sender is never one of the online
			// players, so it is never skipped here.
			if (online.hasPermission("contrabanner.msg") && online != target && online != sender) {
				online.sendMessage(message);
			}
		}
	}
	
	public void noPerms(CommandSender sender)
    {
    	// Every denied command ends with this message and returns true.
    	sender.sendMessage(contra + "you do not have permission to use this command.");
    }
}
