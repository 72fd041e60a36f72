// Stand-in for Bukkit's JavaPlugin: the base of a plug-in that the server creates from plugin.yml.
package org.bukkit.plugin.java;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin
{
	private PluginDescriptionFile description;

	// Called by the server once, before onEnable().
	public final void init(PluginDescriptionFile description)
	{
		this.description = description;
	}

	public PluginDescriptionFile getDescription()
	{
		return description;
	}

	public void onEnable()
	{
	}

	public void onDisable()
	{
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}
}
