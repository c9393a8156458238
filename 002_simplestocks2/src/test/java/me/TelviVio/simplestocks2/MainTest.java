/*
 * Feeds console lines to an org.bukkit Server in a temporary folder and checks the plug-in's
 * replies, the balances and config.yml. The tests cover operator-only /crash and /stock opgive,
 * /stock give between players, and trade amounts that may be fractional or left out. start()
 * builds a fresh server, whose constructor enables the plug-in. run() clears the captured output
 * before sending more lines, so each returned string holds only the replies to its own lines.
 * save() writes the price that enabling reads, so it must come before start().
 */
package me.TelviVio.simplestocks2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part 002 on the stand-in server, which loads its plugin.yml and Main. */
class MainTest {
    @TempDir
    File dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    private Path config() {
        return dir.toPath().resolve("plugins/SimpleStocks2/config.yml");
    }

    private String start(boolean vault, String... lines) throws Exception {
        // Each new Server becomes the one that Bukkit's static methods use; vault false registers
        // neither the Vault plug-in nor the Economy service.
        server = new Server(dir, new PrintStream(out, true), vault);
        return run(lines);
    }

    private String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.line(line);
        }
        return out.toString();
    }

    private void save(String price) throws IOException {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), "ServerData:\n  StockPrice: " + price + "\n");
    }

    @Test
    void enableReadsTheSavedPriceAndRestartsAt15AtOrUnder15Cents() throws Exception {
        save("20.0");
        assertTrue(start(true, "CONSOLE /stock").contains("price is $20.00"));
        // A second start() on the same folder reads the new file; 0.15 is at or under the 15-cent
        // floor, so the price is expected to restart at $15.00.
        save("0.15");
        assertTrue(start(true, "CONSOLE /stock").contains("price is $15.00"));
    }

    @Test
    void withoutVaultThePluginIsDisabled() throws Exception {
        assertEquals("Unknown player or command: Alice /days\n", start(false, "join Alice", "Alice /days"));
    }

    @Test
    void crashIsForOperatorsAndResetsTheDays() throws Exception {
        // A morning passes first, so the day count is 1 when no crash came, which lets the later
        // /crash show a reset to 0; Bob, who is not an operator, is refused.
        String text = start(true, "join Alice", "time 23400", "tick 1000", "join Bob", "Bob /crash", "Bob /days");
        assertTrue(text.contains("[Bob] YOU ARE NOT AUTHORIZED TO DO THAT!"));
        if (!text.contains("CRASH")) {
            assertTrue(text.contains("[Bob] It has been 1 days"));
        }
        text = run("op Alice", "Alice /crash", "Alice /days");
        // The crash message reaches Bob too, though only Alice ran the command.
        assertTrue(text.contains("[Bob] RANDOM STOCK MARKET CRASH!"));
        assertTrue(text.contains("[Alice] Use /stock count to see how much YOU lost!"));
        assertTrue(text.contains("[Alice] It has been 0 days"));
    }

    @Test
    void disableSavesThePrice() throws Exception {
        start(true, "join Alice", "op Alice", "Alice /crash", "stop");
        // A crash at $15.00 is expected to leave 15 × 0.55 = 8.25, saved once stop disables the
        // plug-in.
        assertTrue(Files.readString(config()).contains("StockPrice: 8.25"));
    }

    @Test
    void joinGreetsWithTheHolding() throws Exception {
        assertTrue(start(true, "join Alice").contains("[Alice] You do not own any Stock Shares, use /stock for command list"));
        run("op Alice", "Alice /stock opgive Alice 2.5");
        // 2.5 shares × 15.00 = 37.50.
        assertTrue(run("join Alice").contains("[Alice] You have 2.5 shares worth $37.50 at $15.00 per share"));
    }

    @Test
    void daysAndStockShowTheMarket() throws Exception {
        String text = start(true, "join Alice", "Alice /days", "Alice /stock");
        assertTrue(text.contains("[Alice] It has been 0 days since the last stock market crash"));
        assertTrue(text.contains("[Alice] You are able to buy stocks, the current stock price is $15.00"));
        assertTrue(text.contains("use the /stock sell command"));
    }

    @Test
    void countShowsOwnAndAnotherPlayersHolding() throws Exception {
        String text = start(true, "join Alice", "join Bob", "op Alice", "Alice /stock opgive Bob 2", "Bob /stock count", "Alice /stock count Bob");
        assertTrue(text.contains("[Bob] You currently have 2 stock(s) currently worth $30.00"));
        assertTrue(text.contains("[Alice] Bob currently has 2 stock(s), that would make them  $30.00 if they sold"));
    }

    @Test
    void opgiveIsForOperatorsAndNeedsANameAndANumber() throws Exception {
        // Bob, who is not an operator, is refused, and Alice's opgive without a number gets the
        // name-and-number prompt before her full one succeeds.
        String text = start(true, "join Alice", "join Bob", "Bob /stock opgive Bob 5", "op Alice", "Alice /stock opgive Bob",
                "Alice /stock opgive Bob 2", "Bob /stock count");
        assertTrue(text.contains("[Bob] You are not authorized to do that!!"));
        assertTrue(text.contains("[Alice] Please input a name and number of stocks."));
        assertTrue(text.contains("[Alice] Given Bob 2 Stock shares"));
        // The receiver sees the amount as 2.0, while the giver's message shows 2.
        assertTrue(text.contains("[Bob] Alice has given you 2.0 shares in the stock market"));
        assertTrue(text.contains("[Bob] You currently have 2 stock(s)"));
    }

    @Test
    void buyChargesAddsSharesAndRaisesThePrice() throws Exception {
        // Alice's buy with no number buys 1 at 15.00, so 100 − 15 = 85. Each purchase raises the
        // price 3%, so Bob pays 15.45 each for 2.5 shares: 100 − 38.625 = 61.375. The second rise
        // gives 15.45 × 1.03 ≈ 15.91.
        String text = start(true, "join Alice", "join Bob", "money Alice 100", "money Bob 100", "Alice /stock buy", "Bob /stock buy 2.5",
                "money Alice", "money Bob", "Alice /stock count", "Bob /stock");
        assertTrue(text.contains("[Alice] You successfully purchased 1.00 stock(s) from the stock market for 15.00 each"));
        assertTrue(text.contains("[Bob] You successfully purchased 2.50 stock(s) from the stock market for 15.45 each"));
        assertTrue(text.contains("Alice has 85.0"));
        assertTrue(text.contains("Bob has 61.375"));
        assertTrue(text.contains("[Alice] You currently have 1 stock(s)"));
        assertTrue(text.contains("price is $15.91"));
    }

    @Test
    void sellPaysRemovesSharesAndLowersThePrice() throws Exception {
        start(true, "join Alice", "money Alice 100", "Alice /stock buy 2");
        // sell with no number sells 1 at 15.45, so 70 + 15.45 = 85.45, and the price falls 3% to
        // 15.45 × 0.97 ≈ 14.99.
        String text = run("Alice /stock sell", "money Alice", "Alice /stock count", "Alice /stock");
        assertTrue(text.contains("[Alice] You successfully sold 1.00 stock(s) from the stock market for 15.45 each"));
        assertTrue(text.contains("Alice has 85.45"));
        assertTrue(text.contains("You currently have 1 stock(s)"));
        assertTrue(text.contains("price is $14.99"));
    }

    @Test
    void giveMovesSharesToAnotherPlayer() throws Exception {
        start(true, "join Alice", "join Bob", "money Alice 100", "Alice /stock buy 2");
        // Of Alice's 2 shares, 1 goes to Bob. The give of 2 is refused because only 1 is left, and
        // the give to herself prints no usage and leaves her at 1.
        String text = run("Alice /stock give Bob 1", "Alice /stock give Bob 2", "Alice /stock give Alice 1", "Alice /stock count",
                "Bob /stock count");
        assertTrue(text.contains("[Alice] You have given Bob 1 Stock shares"));
        assertTrue(text.contains("[Bob] Alice has given you 1 shares in the stock market"));
        assertTrue(text.contains("[Alice] YOU DO NOT HAVE THAT MANY STOCKS"));
        assertTrue(text.contains("[Alice] You currently have 1 stock(s)"));
        assertTrue(text.contains("[Bob] You currently have 1 stock(s)"));
        assertFalse(text.contains("/stock [buy"));
        // Zed never joined, yet the give succeeds, his count can be read, and config.yml already
        // holds Zed: 1.0 with no stop line.
        text = run("Alice /stock give Zed 1", "Alice /stock count Zed");
        assertTrue(text.contains("[Alice] You have given Zed 1 Stock shares"));
        assertTrue(text.contains("[Alice] Zed currently has 1 stock(s)"));
        assertTrue(Files.readString(config()).contains("Zed: 1.0"));
    }

    @Test
    void eachMorningDriftsGivesASharesClearsTheBuyListAndCountsTheDay() throws Exception {
        // time 23400 and 1000 ticks carry the Server clock through 24000, where it wraps to 0, and
        // leave it at 400.
        String text = start(true, "join Alice", "join Bob", "money Alice 100", "Alice /stock buy", "time 23400", "tick 1000");
        assertTrue(text.contains("[Alice] Good MORNING! The stock market has opened once again!"));
        // A crash may be announced in the morning, changing the price and the day count, so these
        // checks run only without one; 15.45 × 0.98 ≈ 15.14.
        if (!text.contains("CRASH")) {
            assertTrue(run("Alice /stock").contains("price is $15.14"));
            assertTrue(run("Alice /days").contains("It has been 1 days"));
        }
        assertTrue(run("Alice /stock count").contains("You currently have 2 stock(s)"));
        assertTrue(run("Alice /stock buy").contains("You successfully purchased"));
        // A fresh server with no buy is expected to start from $15.00. The pattern therefore
        // accepts either 1 day and 15 × 0.98 = 14.70, or a crash, 0 days and 15 × 0.55 × 0.98 =
        // 8.085, shown as 8.09.
        text = start(true, "time 23400", "tick 1000", "CONSOLE /days", "CONSOLE /stock");
        assertTrue(text.matches("(?s).*(1 days.*\\$14\\.70|0 days.*\\$8\\.09).*"), text);
    }

    @Test
    void refusedTradesChangeNothing() throws Exception {
        // Alice's one share costs 15 of her 20, leaving 5 and raising the price to 15.45, which is
        // more than Bob's 10.
        start(true, "join Alice", "money Alice 20", "Alice /stock buy", "join Bob", "money Bob 10");
        String text = run("Alice /stock buy", "Alice /stock sell 2", "Alice /stock buy -1", "Alice /stock sell 0", "Bob /stock buy",
                "money Alice", "money Bob", "Alice /stock count", "Bob /stock count");
        assertTrue(text.contains("[Alice] You can only use the stock purchase command once per day"));
        assertTrue(text.contains("[Alice] You don't have that many stocks"));
        // buy -1 and sell 0 are both answered with the positive-number prompt, counted here by
        // splitting the output on it.
        assertEquals(2, text.split("\\[Alice] Please input a positive number of stocks.").length - 1);
        assertTrue(text.contains("[Bob] You don't have enough MONAY"));
        assertTrue(text.contains("Alice has 5.0"));
        assertTrue(text.contains("Bob has 10.0"));
        assertTrue(text.contains("[Alice] You currently have 1 stock(s)"));
        assertTrue(text.contains("[Bob] You currently have 0 stock(s)"));
    }
}
