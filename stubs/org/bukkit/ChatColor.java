// Stand-in for Bukkit's chat colours: each reads as its colour code.
package org.bukkit;

public enum ChatColor
{
	/**
	 * Bukkit has many more colours; only these four exist here.
	 */
	AQUA('b'), GOLD('6'), RED('c'), RESET('r');

	private final char code;

	ChatColor(char code)
	{
		this.code = code;
	}

	@Override
	public String toString()
	{
		return "\u00A7" + code;
	}
}
