// Stand-in for the Bukkit Server and a Minecraft server: loads the plug-in, keeps online players, dispatches typed commands and runs tasks on 50 ms ticks.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server
{
	private final Map<String, Player> players = new LinkedHashMap<>();
	// Each task with its next tick and its period.
	private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
	private final CommandSender console = new Sender("CONSOLE", null);
	private final Map<String, Object> commands;
	private final JavaPlugin plugin;
	private long ticks;

	@SuppressWarnings("unchecked")
	public Server() throws ReflectiveOperationException
	{
		Bukkit.server = this;
		Map<String, Object> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		commands = (Map<String, Object>) yml.get("commands");
		plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version"))));
		plugin.onEnable();
	}

	public Player getPlayer(String name)
	{
		// Only a full name, in any case, is found here; Bukkit's getPlayer also returns a player
		// whose name starts with the given text.
		return players.get(name.toLowerCase());
	}

	public Collection<Player> getOnlinePlayers()
	{
		return players.values();
	}

	// One line of input: "join NAME [PERMISSION...]", "NAME: /command args" or "/command args".
	public void input(String line)
	{
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("join"))
		{
			players.put(words[1].toLowerCase(), new OnlinePlayer(words[1], List.of(words).subList(2, words.length)));
		}
		else if (words[0].endsWith(":"))
		{
			String name = words[0].substring(0, words[0].length() - 1);
			Player player = getPlayer(name);
			if (player == null)
			{
				System.out.println(name + " is not online");
			}
			else
			{
				dispatch(player, Arrays.copyOfRange(words, 1, words.length));
			}
		}
		else if (!line.isBlank())
		{
			dispatch(console, words);
		}
	}

	private void dispatch(CommandSender sender, String[] words)
	{
		String label = words[0].replaceFirst("^/", "");
		if (commands.containsKey(label.toLowerCase()))
		{
			// The return value is ignored and plugin.yml's permission and usage are not applied
			// here, whereas Bukkit checks the permission first and sends the usage when onCommand
			// returns false.
			plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length));
		}
		else
		{
			sender.sendMessage("Unknown command: /" + label);
		}
	}

	public void schedule(Runnable task, long delay, long period)
	{
		tasks.put(task, new long[] { ticks + Math.max(delay, 1), period });
	}

	public void cancel(Runnable task)
	{
		tasks.remove(task);
	}

	public void tick()
	{
		ticks++;
		for (Map.Entry<Runnable, long[]> task : List.copyOf(tasks.entrySet()))
		{
			if (task.getValue()[0] == ticks && tasks.containsKey(task.getKey()))
			{
				task.getValue()[0] += task.getValue()[1];
				task.getKey().run();
			}
		}
	}

	public boolean idle()
	{
		return tasks.isEmpty();
	}

	public void stop()
	{
		plugin.onDisable();
	}

	public static void main(String[] args) throws Exception
	{
		Server server = new Server();
		ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
		thread.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			String typed = line;
			thread.submit(() -> server.input(typed)).get();
		}
		while (!thread.submit(server::idle).get())
		{
			Thread.sleep(50);
		}
		thread.submit(server::stop).get();
		thread.shutdown();
	}

	// The console when permissions is null: it holds every permission.
	private static class Sender implements CommandSender
	{
		private final String name;
		private final Collection<String> permissions;

		Sender(String name, Collection<String> permissions)
		{
			this.name = name;
			this.permissions = permissions;
		}

		public void sendMessage(String message)
		{
			// Colour codes are stripped before printing, so expected lines carry none; Bukkit
			// passes them on to the client.
			System.out.println("[" + name + "] " + message.replaceAll("\u00A7.", ""));
		}

		public String getName()
		{
			return name;
		}

		public Server getServer()
		{
			return Bukkit.server;
		}

		public boolean hasPermission(String permission)
		{
			return permissions == null || permissions.contains(permission);
		}
	}

	private static class OnlinePlayer extends Sender implements Player
	{
		OnlinePlayer(String name, Collection<String> permissions)
		{
			super(name, permissions);
		}
	}
}
