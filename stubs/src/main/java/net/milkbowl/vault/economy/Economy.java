// Stand-in for Vault's economy service, by player name; the stand-in Server provides one.
package net.milkbowl.vault.economy;

public interface Economy {
    boolean hasAccount(String playerName);

    boolean createPlayerAccount(String playerName);

    boolean has(String playerName, double amount);

    boolean withdrawPlayer(String playerName, double amount);

    boolean depositPlayer(String playerName, double amount);
}
