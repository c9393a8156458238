// Stand-in for the Bukkit API: only the colours that SimpleStocks2 uses.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), YELLOW('e'), AQUA('b'), GOLD('6'), RED('c'), LIGHT_PURPLE('d');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
