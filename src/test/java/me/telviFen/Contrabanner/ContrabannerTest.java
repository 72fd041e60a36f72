/*
 * Tests the plug-in end to end through the Server class. Each test builds a fresh server, feeds it
 * typed lines and compares what players are sent, captured from System.out, with the expected
 * text. The messages logged to the "Minecraft" logger are compared the same way. type() returns
 * what was printed since its last call, tick() advances the scheduler, and assertCountdown checks
 * the timed warnings that follow a request. start() swaps System.out and adds a log handler, and
 * end() must undo both so that later tests print and log normally.
 */
package me.telviFen.Contrabanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ContrabannerTest
{
	private final PrintStream stdout = System.out;
	/**
	 * Collects all printed text; type() reads and empties it, so each call sees only its own
	 * output.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final List<String> log = new ArrayList<>();
	/**
	 * Kept on the global logger only between start and end, so handlers from earlier tests do not
	 * add duplicate entries.
	 */
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) { log.add(record.getMessage()); }
		public void flush() {}
		public void close() {}
	};
	private Server server;

	@Before
	public void start() throws Exception
	{
		// Added before the server is built, because the constructor enables the plug-in, which
		// logs the enable line.
		Logger.getLogger("Minecraft").addHandler(handler);
		System.setOut(new PrintStream(printed, true));
		server = new Server();
		// Alice holds every command permission used here, Bob and Carol only contrabanner.msg, and
		// Dave none.
		type("join Alice contrabanner.sword contrabanner.drugs contrabanner.ask contrabanner.out contrabanner.msg", "join Bob contrabanner.msg", "join Carol contrabanner.msg", "join Dave");
	}

	@After
	public void end()
	{
		System.setOut(stdout);
		Logger.getLogger("Minecraft").removeHandler(handler);
	}

	private List<String> type(String... lines)
	{
		for (String line : lines)
		{
			server.input(line);
		}
		String out = printed.toString();
		printed.reset();
		// An empty buffer would split into one empty string, so it is mapped to an empty list
		// instead.
		return out.isEmpty() ? List.of() : List.of(out.split("\n"));
	}

	// Runs the given ticks; only the last may print.
	private List<String> tick(int ticks)
	{
		// Starting at 1 runs ticks - 1 silent ticks; for example, tick(22) checks that 21 ticks
		// print nothing, then returns what the 22nd prints.
		for (int i = 1; i < ticks; i++)
		{
			server.tick();
		}
		assertEquals(List.of(), type());
		server.tick();
		return type();
	}

	/**
	 * With the first number on the next tick and 22 ticks between steps, 5 comes at tick 1, 1
	 * comes at tick 89 and the final warnings at tick 111. The idle check then shows that the task
	 * cancelled itself instead of staying scheduled.
	 */
	private void assertCountdown(String targetWarning, String senderWarning)
	{
		for (int n = 5; n > 0; n--)
		{
			assertEquals(List.of("[Bob] [Contrabanner] " + n, "[Alice] [Contrabanner] " + n), tick(n == 5 ? 1 : 22));
		}
		assertEquals(List.of("[Bob] [Contrabanner] " + targetWarning, "[Alice] [Contrabanner] " + senderWarning), tick(22));
		assertEquals(List.of(), tick(200));
		assertTrue(server.idle());
	}

	@Test
	public void logsEnableAndDisable()
	{
		server.stop();
		assertEquals(List.of("Contrabanner Version 1.0 has been enabled.", "Contrabanner has been disabled."), log);
	}

	// Also the broadcast: Carol holds contrabanner.msg, Dave does not, and Alice and Bob get their own lines.
	@Test
	public void swordCountsDown()
	{
		// The lowercase "bob" still finds Bob because players are looked up by lowercased name,
		// and the messages show the name as he joined.
		assertEquals(List.of("[Alice] [Contrabanner] You have asked Bob for his sword.", "[Bob] [Contrabanner] Alice has asked for your sword.", "[Carol] [Contrabanner] Alice has asked Bob for his sword."), type("Alice: /sword bob"));
		assertCountdown("If you have not dropped the contraband item, you may be jailed or killed.", "If Bob has not dropped the contraband item, you may jail or kill him.");
	}

	@Test
	public void askCountsDown()
	{
		assertEquals(List.of("[Alice] [Contrabanner] You have asked Bob for his apple.", "[Bob] [Contrabanner] Alice has asked for your apple.", "[Carol] [Contrabanner] Alice has asked Bob for his apple."), type("Alice: /ask Bob apple"));
		assertCountdown("If you have not dropped the contraband item, you may be jailed or killed.", "If Bob has not dropped the contraband item, you may jail or kill him.");
	}

	@Test
	public void outCountsDown()
	{
		assertEquals(List.of("[Alice] [Contrabanner] You have asked Bob to leave the safe zone area.", "[Bob] [Contrabanner] Alice has asked you to leave the safe zone.", "[Carol] [Contrabanner] Alice has asked Bob to leave the safe zone."), type("Alice: /out Bob"));
		assertCountdown("If you have not left the safe zone, you may be jailed or killed.", "If Bob has not left the safe zone, you may jail or kill him.");
	}

	@Test
	public void refusesWithoutPermission()
	{
		String refused = "[Dave] [Contrabanner] you do not have permission to use this command.";
		// /bow must be declared in plugin.yml, or the server would answer "Unknown command"
		// instead of the refusal.
		assertEquals(List.of(refused, refused, refused), type("Dave: /bow Bob", "Dave: /ask Bob apple", "Dave: /out Bob"));
	}

	@Test
	public void showsSyntaxForTooFewArguments()
	{
		// "/ask Bob" has a target but no item, which is still too few.
		assertEquals(List.of("[Alice] [Contrabanner] syntax: /sword <player>", "[Alice] [Contrabanner] syntax: /ask <player> <item>", "[Alice] [Contrabanner] syntax: /out <player>"), type("Alice: /sword", "Alice: /ask Bob", "Alice: /out"));
	}

	@Test
	public void reportsPlayerNotOnline()
	{
		String error = "[Alice] [Contrabanner] ERROR: player not found.";
		assertEquals(List.of(error, error, error), type("Alice: /sword Eve", "Alice: /ask Eve apple", "Alice: /out Eve"));
		// No countdown starts for a missing player, so 200 ticks stay silent.
		assertEquals(List.of(), tick(200));
	}

	@Test
	public void labelInAnotherCaseChecksLowerCasePermission()
	{
		// The label reaches the plug-in in capitals, and Alice holds only the lowercase
		// permission, so this passes only if the label is lowercased before the check.
		assertEquals("[Alice] [Contrabanner] You have asked Bob for his drugs.", type("Alice: /DRUGS Bob").get(0));
	}

	@Test
	public void selfTargetGetsOnlyTargetLines()
	{
		assertEquals(List.of("[Alice] [Contrabanner] Alice has asked for your sword.", "[Bob] [Contrabanner] Alice has asked Alice for his sword.", "[Carol] [Contrabanner] Alice has asked Alice for his sword."), type("Alice: /sword Alice"));
		// With sender and target the same, each countdown step reaches Alice once.
		assertEquals(List.of("[Alice] [Contrabanner] 5"), tick(1));
	}
}
