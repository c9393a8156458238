/*
 * Feeds console lines to an org.bukkit Server built in a temporary folder, which loads and enables
 * the plug-in named in plugin.yml, and checks the printed replies, the economy balances and
 * config.yml. start() builds the server, and run() sends more lines. run() clears the captured
 * output first, so each returned string holds only the replies to its own lines. save() has to
 * come before start() because the price is read when the plug-in is enabled.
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

/** Part 001 on the stand-in server, which loads its plugin.yml and Main. */
class MainTest {
    @TempDir
    File dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    private Path config() {
        return dir.toPath().resolve("plugins/SimpleStocks2/config.yml");
    }

    private String start(boolean vault, String... lines) throws Exception {
        // A new Server also becomes the one that Bukkit's static methods use; vault false
        // registers neither the Vault plug-in nor the Economy service.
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
    void enableReadsTheSavedPriceAndDisableSavesIt() throws Exception {
        save("20.0");
        assertTrue(start(true, "CONSOLE /stock").contains("price is $20.00"));
        run("join Alice", "money Alice 100", "Alice /stock buy 1", "stop");
        // One buy at $20.00 is expected to raise the price 3%, to 20 × 1.03 = 20.6, and that value
        // must be in config.yml once stop has disabled the plug-in.
        assertTrue(Files.readString(config()).contains("StockPrice: 20.6"));
    }

    @Test
    void aSavedPriceAtOrUnderTenCentsRestartsAt15() throws Exception {
        save("0.1");
        assertTrue(start(true, "CONSOLE /stock").contains("price is $15.00"));
    }

    @Test
    void withoutVaultThePluginIsDisabled() throws Exception {
        // The unknown-command answer comes because the plug-in is no longer enabled, and
        // config.yml holds 15.0 even though no stop line ran.
        String text = start(false, "join Alice", "Alice /days");
        assertEquals("Unknown player or command: Alice /days\n", text);
        assertTrue(Files.readString(config()).contains("StockPrice: 15.0"));
    }

    @Test
    void joinGreetsWithTheHolding() throws Exception {
        assertTrue(start(true, "join Alice").contains("[Alice] You do not own any Stock Shares, use /stock for command list"));
        run("money Alice 100", "Alice /stock buy 2");
        // 2 × 15.45 = 30.9, which the greeting prints without a fixed two decimals.
        assertTrue(run("join Alice").contains("[Alice] You have 2 shares worth $30.9"));
    }

    @Test
    void aFirstJoinOpensAnEconomyAccount() throws Exception {
        // Before the join there is no account; after it the balance is 0.0, so joining opens one
        // with nothing deposited.
        String text = start(true, "money Bob", "join Bob", "money Bob");
        assertEquals("Bob has no account\n[Bob] You do not own any Stock Shares, use /stock for command list\nBob has 0.0\n", text);
    }

    @Test
    void stockShowsThePriceAndTheCommands() throws Exception {
        String text = start(true, "join Alice", "Alice /stock");
        assertTrue(text.contains("[Alice] You are able to buy stocks, the current stock price is $15.00"));
        assertTrue(text.contains("use the /stock sell command"));
        assertTrue(text.contains("use the /stock count command"));
    }

    @Test
    void buyChargesAddsSharesAndRaisesThePrice() throws Exception {
        // Buying 2 at $15.00 leaves 100 − 30 = 70 and raises the price once, by 3%, to 15.45,
        // which values the 2 shares at 30.90.
        String text = start(true, "join Alice", "money Alice 100", "Alice /stock buy 2", "money Alice", "Alice /stock count", "Alice /stock");
        assertTrue(text.contains("[Alice] You successfully purchased 2 stock(s) from the stock market for 15.00 each"));
        assertTrue(text.contains("Alice has 70.0"));
        assertTrue(text.contains("[Alice] You currently have 2 stock(s) currently worth $30.90"));
        assertTrue(text.contains("price is $15.45"));
    }

    @Test
    void sellPaysRemovesSharesAndLowersThePrice() throws Exception {
        start(true, "join Alice", "money Alice 100", "Alice /stock buy 2");
        // The sale pays 15.45, so 70 + 15.45 = 85.45, and lowers the price 3%: 15.45 × 0.97 =
        // 14.9865, shown as 14.99.
        String text = run("Alice /stock sell 1", "money Alice", "Alice /stock count", "Alice /stock");
        assertTrue(text.contains("[Alice] You successfully sold 1 stock(s) from the stock market for 15.45 each"));
        assertTrue(text.contains("Alice has 85.45"));
        assertTrue(text.contains("You currently have 1 stock(s)"));
        assertTrue(text.contains("price is $14.99"));
    }

    @Test
    void countShowsAnotherPlayersHolding() throws Exception {
        start(true, "join Alice", "join Bob", "money Alice 100", "Alice /stock buy 2");
        assertTrue(run("Bob /stock count Alice").contains("[Bob] Alice currently has 2 stock(s), that would make them  $30.90 if they sold"));
    }

    @Test
    void eachMorningDriftsGivesASharesClearsTheBuyListAndCountsTheDay() throws Exception {
        // The Server wraps the clock from 23999 to 0 on the 600th tick and leaves it at 400.
        String text = start(true, "join Alice", "money Alice 100", "Alice /stock buy 1", "Alice /days", "time 23400", "tick 1000");
        assertTrue(text.contains("[Alice] It has been 0 days"));
        assertTrue(text.contains("[Alice] Good MORNING! The stock market has opened once again!"));
        // A morning may announce a crash, which would change the price and the day count, so these
        // checks run only without one; 15.45 × 0.98 = 15.141 gives 15.14.
        if (!text.contains("CRASH")) {
            assertTrue(run("Alice /stock").contains("price is $15.14"));
            assertTrue(run("Alice /days").contains("It has been 1 days"));
        }
        // The holding goes from 1 to 2 across the morning either way, and a second buy on the same
        // day is accepted.
        assertTrue(run("Alice /stock count").contains("You currently have 2 stock(s)"));
        assertTrue(run("Alice /stock buy 1").contains("You successfully purchased"));
    }

    @Test
    void refusedTradesChangeNothing() throws Exception {
        start(true, "join Alice", "money Alice 20", "Alice /stock buy 1", "join Bob", "money Bob 10");
        String text = run("Alice /stock buy 1", "Alice /stock sell 2", "Alice /stock buy 0", "Alice /stock sell -1", "Bob /stock buy 1",
                "money Alice", "money Bob", "Alice /stock count", "Bob /stock count");
        assertTrue(text.contains("[Alice] You already bought stock today!"));
        assertTrue(text.contains("[Alice] You don't have that many stocks"));
        // buy 0 and sell -1 each make the command answer false, so the Server prints plugin.yml's
        // usage, which starts with /stock [buy. Two usages are expected.
        assertEquals(2, text.split("\\[Alice] /stock \\[buy").length - 1);
        assertTrue(text.contains("[Bob] You don't have enough MONAY"));
        assertTrue(text.contains("Alice has 5.0"));
        assertTrue(text.contains("Bob has 10.0"));
        assertTrue(text.contains("[Alice] You currently have 1 stock(s)"));
        assertTrue(text.contains("[Bob] You currently have 0 stock(s)"));
        assertFalse(text.contains("successfully"));
    }
}
