/*
 * Runs one server-wide simulated stock that players trade against their Vault economy balance. The
 * price lives in a field: it is loaded from the config on enable and written back on disable. Each
 * player's share count is kept directly in the config under ServerData.stocks.<name> and saved
 * after every change. The buy and sell commands trade at the current price and nudge it up or
 * down, and a repeating task watches the world clock. Each in-game morning that task lowers the
 * price, may trigger a crash, clears the daily buy list and gives every online player one share.
 */
package me.TelviVio.simplestocks2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as both the plugin and its own join listener, registered at the end of onEnable.
 */
public class Main extends JavaPlugin implements Listener {

    /**
     * Price per share; the config copy under ServerData.StockPrice is only set in onDisable, so
     * saves made during trading store share counts alongside the price as last loaded.
     */
    public double stock_price = 0;

    public FileConfiguration config = null;

    private static final Logger log = Logger.getLogger("Minecraft");

    /**
     * Formats prices with exactly two decimals, e.g. 14.9865 shows as 14.99.
     */
    public DecimalFormat price = new DecimalFormat("0.00");

    /**
     * Counts mornings since the last crash; it is kept only in memory, so it restarts at 0
     * whenever the plugin is enabled.
     */
    public int daysSinceCrash = 0;

    /**
     * Names that bought since the last morning; buying is limited to once per day per name, while
     * selling has no such limit.
     */
    public List<String> boughtToday = new ArrayList<String>();

    private static Economy econ = null;
    private static Permission perms = null;

    @Override
    public void onEnable() {

        config = getConfig();

        // A missing key reads as 0, which the floor below turns into the starting price of 15.
        stock_price = config.getDouble("ServerData.StockPrice");

        mainLoop();

        // Prices at or below 0.1 are treated as unusable and reset to 15; randomEvents applies the
        // same floor after a crash.
        if(stock_price <= 0.1){
            stock_price = 15;
        }

        // Every balance call goes through econ, so without a provider the plugin disables itself
        // and returns before the join listener is registered.
        if (!setupEconomy()) {
            log.severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getServer().getPluginManager().registerEvents(this,this);

    }

    /**
     * Succeeds only when the Vault plugin is loaded and some plugin has registered an Economy
     * service with a non-null provider, which is then stored in econ.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null){
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    @Override
    public void onDisable() {
        // Copies the in-memory price into the config before the final save; this is the only place
        // the price is written.
        config.set("ServerData.StockPrice", stock_price);
        saveConfig();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e){

        // openAccount is true when the account exists or was created; on a false result creation
        // is tried once more and that result is ignored.
        if(openAccount(e.getPlayer().getName()) == false){
            openAccount(e.getPlayer().getName());
        }

        String n = e.getPlayer().getName();
        // An absent entry reads as 0 and gets the help message; otherwise 4 shares at 15 report
        // "worth $60.0", since this message prints raw doubles rather than the two-decimal format.
        int S = config.getInt("ServerData.stocks." + n);

        if(S >= 1){
            double v = S * stock_price;
            e.getPlayer().sendMessage(ChatColor.GREEN + "You have " + S + " shares worth $" + v + " at $" + stock_price + " per share");
        }else{
            e.getPlayer().sendMessage(ChatColor.YELLOW + "You do not own any Stock Shares, use " + ChatColor.AQUA + "/stock " + ChatColor.YELLOW + "for command list");
        }

    }

    private boolean openAccount(String name) {
        return econ.hasAccount(name) || econ.createPlayerAccount(name);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // Returning false from this method lets Bukkit show the command's usage text.
        if (cmd.getName().equalsIgnoreCase("days")) {
            sender.sendMessage(ChatColor.AQUA + "It has been " + ChatColor.GREEN + this.daysSinceCrash + ChatColor.AQUA + " days since the last stock market crash");
            return true;
        }

        if(cmd.getName().equalsIgnoreCase("stock")){
            if(args.length <= 0){
                sender.sendMessage(ChatColor.AQUA + "You are able to buy stocks, the current stock price is" + ChatColor.GREEN + " $" + price.format(stock_price));
                sender.sendMessage(ChatColor.YELLOW + "If you would like to" + ChatColor.GOLD + " BUY " + ChatColor.YELLOW + "stocks, use the" + ChatColor.AQUA + " /stock buy"  + ChatColor.YELLOW + " command");
                sender.sendMessage(ChatColor.YELLOW + "If you would like to" + ChatColor.RED + " SELL " +  ChatColor.YELLOW + "stocks, use the" + ChatColor.AQUA + " /stock sell" +  ChatColor.YELLOW+ " command");
                sender.sendMessage(ChatColor.YELLOW + "If you would like to " + ChatColor.LIGHT_PURPLE + "VIEW " + ChatColor.YELLOW + "how many stocks you currently have, use the" + ChatColor.AQUA + " /stock count" +  ChatColor.YELLOW + " command");
                return true;
            }
            if(args[0].equalsIgnoreCase("buy")){
                if(args.length < 2){
                    return false;
                }
                // A non-numeric amount reads as 0 and is refused like one.
                int a = amount(args[1]);
                if(a <= 0){
                    return false;
                }
                // Example: 10 shares at 15 cost 150; the confirmation shows 15.00, then the price
                // rises 3% to 15.45 for the next trade.
                double total = a * stock_price;
                // The daily limit is checked only after parsing, so a bad amount returns usage
                // even for a player who already bought.
                if(boughtToday.contains(sender.getName())){
                    sender.sendMessage(ChatColor.RED + "You already bought stock today! Buy some tomorrow you cheaty hacker!");
                    return true;
                }
                if(econ.has(sender.getName(), total) == true){
                    econ.withdrawPlayer(sender.getName(), total);
                    int c = config.getInt("ServerData.stocks." + sender.getName());
                    config.set("ServerData.stocks." + sender.getName(), c + a);
                    sender.sendMessage(ChatColor.GOLD + "You successfully purchased " + a + ChatColor.GOLD + " stock(s) from the stock market for " + ChatColor.GREEN + price.format(stock_price) + ChatColor.GOLD + " each");
                    stock_price = stock_price * 1.03;
                    boughtToday.add(sender.getName());
                    saveConfig();
                    return true;
                }
                sender.sendMessage(ChatColor.RED + "You don't have enough MONAY");
                return true;
            }
            if(args[0].equalsIgnoreCase("sell")){
                if(args.length < 2){
                    return false;
                }
                int a = amount(args[1]);
                if(a <= 0){
                    return false;
                }
                // Selling pays the current price and then lowers it 3%: 10 shares at 15.45 pays
                // 154.50 and leaves 14.9865.
                double total =  a * stock_price;
                int g = config.getInt("ServerData.stocks." + sender.getName());
                // The sender's own count must cover the amount, so a sale never leaves a negative
                // share count.
                if(g >= a){
                    econ.depositPlayer(sender.getName(), total);
                    int c = config.getInt("ServerData.stocks." + sender.getName());
                    config.set("ServerData.stocks." + sender.getName(), c - a);
                    sender.sendMessage(ChatColor.GOLD + "You successfully sold " + a + ChatColor.GOLD + " stock(s) from the stock market for " + ChatColor.GREEN + price.format(stock_price) + ChatColor.GOLD + " each");
                    stock_price = stock_price * 0.97;
                    saveConfig();
                    return true;
                }
                sender.sendMessage(ChatColor.RED + "You don't have that many stocks");
                return true;
            }
            if(args[0].equalsIgnoreCase("count")){
                if(args.length <= 1){
                    int z = config.getInt("ServerData.stocks." + sender.getName());
                    sender.sendMessage(ChatColor.GOLD + "You currently have " + ChatColor.AQUA + z  + ChatColor.GOLD + " stock(s) currently worth" + ChatColor.AQUA + " $" + ChatColor.GREEN + price.format(stock_price * z));
                    return true;
                } else{
                    // Any second word is used as a name key, showing another player's holdings, or
                    // 0 for a name with no entry.
                    int z = config.getInt("ServerData.stocks." + args[1]);
                    sender.sendMessage(ChatColor.GOLD + args[1] + " currently has " + ChatColor.AQUA + z  + ChatColor.GOLD + " stock(s), that would make them " + ChatColor.AQUA + " $" + ChatColor.GREEN + price.format(stock_price * z) + ChatColor.GOLD +" if they sold all of their stock(s)");
                    return true;
                }
            }

        }
        return false;


    }

    /**
     * Integer.valueOf accepts a sign, so "-5" parses to -5 and is refused by the callers' positive
     * check, as is the 0 returned for text or out-of-range numbers.
     */
    private int amount(String a){
        try{
            return Integer.valueOf(a);
        }catch(NumberFormatException e){
            return 0;
        }
    }

    /**
     * Returns the time of day of the world named "world" in ticks, which the morning window in
     * mainLoop compares against.
     */
    public long getTime(){
        return Bukkit.getWorld("world").getTime();
    }

    public void mainLoop(){
        // Runs on the main thread, first after 1000 ticks and then every 200 ticks, about 50 and
        // 10 seconds at the usual 20 ticks per second.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                long t = getTime();
                // Early morning window of the in-game day: the market opens
                if(t >= 300 && t <= 500){
                    // With time advancing one per tick, checks 200 apart land in this 201-tick
                    // window once a day, or twice when one lands exactly on 300.
                    stock_price = stock_price * 0.98;
                    // randomEvents runs before the buy list is replaced, so both a crash and a
                    // normal morning end with an empty list.
                    randomEvents();
                    boughtToday = new ArrayList<String>();
                    for (Player p : Bukkit.getOnlinePlayers()){
                        p.sendMessage(ChatColor.YELLOW + "Good MORNING! The stock market has opened once again!");
                        p.sendMessage(ChatColor.YELLOW + "Don't forget to use the " + ChatColor.AQUA + "/stock count " + ChatColor.YELLOW + "to see how much you could make today!");
                        int S = config.getInt("ServerData.stocks." + p.getName());
                        // Every online player gets one free share each morning, saved at once.
                        config.set("ServerData.stocks." + p.getName(), S + 1);
                        saveConfig();
                    }
                }
            }
        }, 1000L, 200L);
    }


    /**
     * Inclusive at both ends: nextInt(max - min + 1) gives 0 to max - min, shifted by min, so
     * random(1, 200) yields 1 through 200.
     */
    public int random(int min, int max){
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    public void randomEvents(){
        // A crash needs r2 to land on the one value equal to r1 among its 401 choices, a 1 in 401
        // chance each morning.
        int r1 = random(1, 200);
        int r2 = random(0, 400);

        // The counter increments first, so a crash morning leaves it at 0 and the next morning
        // reads 1.
        this.daysSinceCrash++;

        if(r1 == r2){
            this.daysSinceCrash = 0;
            // A crash keeps 55% of the price, e.g. 20 becomes 11.
            stock_price = stock_price * 0.55;
            if(stock_price <= 0.1){
                stock_price = 15;
            }
            for(Player p : Bukkit.getOnlinePlayers()){
                p.sendMessage(ChatColor.RED + "RANDOM STOCK MARKET CRASH!");
                p.sendMessage(ChatColor.RED + "Use " + ChatColor.AQUA + "/stock count" + ChatColor.RED + " to see how much YOU lost!");
                this.boughtToday = new ArrayList<String>();
                saveConfig();
            }
        }
    }

}
