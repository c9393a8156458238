/*
 * Runs a single simulated stock for a Bukkit server: the price per share lives in memory, and each
 * player's share count is stored in the plugin config under ServerData.stocks.<name>. Money moves
 * through a Vault Economy provider. onEnable loads the saved price, schedules a repeating task,
 * resolves the economy and registers the join listener; onDisable writes the price back. The days,
 * crash and stock commands read and change the shared stock_price, boughtToday and daysSinceCrash
 * fields. The repeating task decays the price each in-game morning, grants shares, clears the
 * daily purchase list and rolls for a random crash.
 */
package me.TelviVio.simplestocks2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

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

public class Main extends JavaPlugin implements Listener
{

	/**
	 * Only onDisable copies this into the config; the other saveConfig calls persist share counts,
	 * while the stored price keeps its value from the last disable.
	 */
	public double stock_price = 0.00;
	/**
	 * Filled in by onEnable with getConfig(); every share count and the saved price are read from
	 * and written to this one object.
	 */
	public FileConfiguration config = null;
	private static final Logger log = Logger.getLogger("Minecraft");
	/**
	 * Set only by setupEconomy; buy and sell call it directly, so it must be resolved before those
	 * commands run.
	 */
	private static Economy econ = null;
	
	//Formatting
	public DecimalFormat price = new DecimalFormat("0.00");
	/**
	 * Whole-number format for share counts; with the grouping set in onEnable, 1234.0 prints as
	 * "1,234".
	 */
	public DecimalFormat Stock = new DecimalFormat("0");
		
	//Days since the last crash
	public int daysSinceCrash = 0;
	
	//Daily Limit List
	public List<String> boughtToday = new ArrayList<String>();
	
	/**
	 * The repeating task scheduled here first runs 1000 ticks later, so the price floor below is
	 * applied before the first market morning.
	 */
	@Override
	public void onEnable()
	{
		//Grab config
		config = this.getConfig();
		
		//Read Previous Stock Price
		stock_price = config.getDouble("ServerData.StockPrice");
		
		//Start daily loop
		this.mainLoop();
		
		//Price Correction
		if (stock_price <= 0.15)
		{
			// A stored price of 0.15 or less resets to 15.00; this includes a missing key, which
			// getDouble reads as 0.
			stock_price = 15.00;
		}

		// Returning here skips the listener registration and the formatter grouping below.
		if (!setupEconomy())
		{
			log.severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
				
		//Register Listener
		this.getServer().getPluginManager().registerEvents(this, this);
		
		//Set price
		price.setGroupingUsed(true);
		// With grouping every three digits, 1234567.5 formats as "1,234,567.50".
		price.setGroupingSize(3);
		
		//Set Stock
		Stock.setGroupingUsed(true);
		Stock.setGroupingSize(3);
	}
	
	/**
	 * Succeeds only when the Vault plugin is loaded and a non-null Economy provider is registered;
	 * the provider is kept in econ.
	 */
	private boolean setupEconomy() 
	{
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		if (rsp == null) {
			return false;
		}
		econ = rsp.getProvider();
		return econ != null;
	}
	
	/**
	 * The price is stored before saving so that the next onEnable reads it back from
	 * ServerData.StockPrice.
	 */
	@Override
	public void onDisable()
	{
		//Store stock price
		config.set("ServerData.StockPrice", stock_price);
		
		//Save config
		this.saveConfig();
	}
	
	/**
	 * A player with no entry reads as 0 shares; holdings between 0 and 1, such as 0.5, also get
	 * the "no shares" message.
	 */
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e)
	{
		String n = e.getPlayer().getName();
		double S = config.getDouble("ServerData.stocks." + n);
		if (S>=1)
		{
			double v = S*stock_price;
			// With 3 shares at 12.50 this reports "worth $37.50"; S itself is printed unformatted,
			// e.g. "3.0".
			e.getPlayer().sendMessage(ChatColor.GREEN + "You have " + S + " shares worth $" + price.format(v) + " at $" + price.format(stock_price) + " per share");
		}else
		{
			e.getPlayer().sendMessage(ChatColor.YELLOW + "You do not own any Stock Shares, use " + ChatColor.AQUA + "/stock " + ChatColor.YELLOW + "for command list");				
		}
	}
	
	/**
	 * Returns true when a command is handled; false for an unknown stock subcommand or command
	 * name lets Bukkit show the usage text.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		//Days command
		if (cmd.getName().equalsIgnoreCase("days"))
		{
			// The counter rises once per market morning in randomEvents and returns to 0 on a
			// random crash.
			sender.sendMessage(ChatColor.AQUA + "It has been " + ChatColor.GREEN + this.daysSinceCrash + ChatColor.AQUA + " days since the last stock market crash");
			return true;
		}
		
		if (cmd.getName().equalsIgnoreCase("crash"))
		{
			if (sender.isOp())
			{
				// A 45% cut: 20.00 becomes 11.00.
				stock_price = (stock_price*(0.55));
				
				for (Player p : Bukkit.getOnlinePlayers())
				{
					p.sendMessage(ChatColor.RED + "RANDOM STOCK MARKET CRASH!");
					p.sendMessage(ChatColor.RED + "Use " + ChatColor.AQUA + "/stock count" + ChatColor.RED + " to see how much YOU lost!");
					boughtToday = new ArrayList<String>();
					daysSinceCrash = 0;
				}
			}
			else
			{
				sender.sendMessage(ChatColor.RED + "YOU ARE NOT AUTHORIZED TO DO THAT!");
			}
			return true;
		}
		
		if (cmd.getName().equalsIgnoreCase("stock"))
		{
			
			if (args.length <= 0)
			{
				sender.sendMessage(ChatColor.AQUA + "You are able to buy stocks, the current stock price is" + ChatColor.GREEN + " $" + this.price.format(stock_price));
				sender.sendMessage(ChatColor.YELLOW + "If you would like to" + ChatColor.GOLD + " BUY "+ ChatColor.YELLOW + "stocks, use the" + ChatColor.AQUA + " /stock buy" + ChatColor.YELLOW +  " command");
				sender.sendMessage(ChatColor.YELLOW + "If you would like to" + ChatColor.RED + " SELL "+ ChatColor.YELLOW + "stocks, use the" + ChatColor.AQUA + " /stock sell" + ChatColor.YELLOW +  " command");
				sender.sendMessage(ChatColor.YELLOW + "If you would like to " + ChatColor.LIGHT_PURPLE + "VIEW "+ ChatColor.YELLOW + "how many stocks you currently have, use the" + ChatColor.AQUA + " /stock count" + ChatColor.YELLOW + " command");
				return true;
			}
			
			
			// BUY STOCKS
			if (args[0].equalsIgnoreCase("buy"))
			{
				// With no amount argument one share is bought.
				double a = 1.00;
				if (args.length <= 1)
				{
					a = 1.00;
				}else
				{
					// Text that does not parse becomes 0, and "NaN" parses to NaN; isValidAmount
					// rejects both.
					a = amount(args[1]);
				}
				if (!isValidAmount(a))
				{
					sender.sendMessage(ChatColor.RED + "Please input a positive number of stocks.");
					return true;
				}
				// The cost uses the price before this purchase raises it: 2 shares at 10.00 cost
				// 20.00.
				double total = a*stock_price;
				
				//Limit
				
				if (boughtToday.contains(sender.getName()))
				{
					sender.sendMessage(ChatColor.RED + "You can only use the stock purchase command once per day, to prevent cheating :)");
					return true;
				}else
				{
				
					// The balance is checked before withdrawing so the account is never charged
					// more than it holds.
					if (econ.has(sender.getName(), total))
					{
						econ.withdrawPlayer(sender.getName(), total);
						
						//Add stock
						double c = config.getDouble("ServerData.stocks." + sender.getName());
						config.set("ServerData.stocks." + sender.getName(), c+a);
						
						sender.sendMessage(ChatColor.GOLD + "You successfully purchased " + price.format(a) + ChatColor.GOLD + " stock(s) from the stock market for " + ChatColor.GREEN + price.format(stock_price) + ChatColor.GOLD + " each");
						
						// The price rises 3% per purchase whatever the quantity: 10.00 becomes
						// 10.30.
						stock_price = stock_price*1.03;
						
						boughtToday.add(sender.getName());
						
						this.saveConfig();
					}else
					{
						// Not enough money in account
						sender.sendMessage(ChatColor.RED + "You don't have enough MONAY");
					}
				}
				return true;
			}
			
			//Sell STOCKS
			if (args[0].equalsIgnoreCase("sell"))
			{	
				double a = 1.00;
				// A bare "sell" sells one share.
				if (args.length == 1)
				{
					a = 1.00;
				}else
				{
					//Double a
					a = amount(args[1]);
				}
				
				if (!isValidAmount(a))
				{
					sender.sendMessage(ChatColor.RED + "Please input a positive number of stocks.");
					return true;
				}
				
				//Stock Price
				double total = a*stock_price;
				
				//Player stocks
				double g = config.getDouble("ServerData.stocks." + sender.getName());
						
				// The holding must cover the amount; a player with no entry reads as 0 and is
				// refused.
				if (g >= a )
				{
					//Deposit money in account
					econ.depositPlayer(sender.getName(), total);
					
					//Remove stocks
					double c = config.getDouble("ServerData.stocks." + sender.getName());
					config.set("ServerData.stocks." + sender.getName(), c-a);
						
					sender.sendMessage(ChatColor.GOLD + "You successfully sold " + price.format(a) + ChatColor.GOLD + " stock(s) from the stock market for " + ChatColor.GREEN + price.format(stock_price) + ChatColor.GOLD + " each");
					
					// Each sale drops the price 3% (10.00 becomes 9.70) and, unlike buying, has no
					// daily limit.
					stock_price = stock_price*0.97;		
					this.saveConfig();
						
				}else
				{
					sender.sendMessage(ChatColor.RED + "You don't have that many stocks");
				}
				
				return true;
			}
			
			//COUNT STOCKS
			if (args[0].equalsIgnoreCase("count"))
			{
				
				// if not other player
				if (args.length <=1)
				{
					//Count stock
					double z = config.getDouble("ServerData.stocks." + sender.getName());
					
					sender.sendMessage(ChatColor.GOLD + "You currently have " + ChatColor.AQUA + Stock.format(z) + ChatColor.GOLD + " stock(s) currently worth" + ChatColor.AQUA + " $" + ChatColor.GREEN + price.format(stock_price*z));
					
					return true;
				}else
				{
					//Count stock
					double z = config.getDouble("ServerData.stocks." + args[1]);
					
					sender.sendMessage(ChatColor.GOLD + args[1] + " currently has " + ChatColor.AQUA + Stock.format(z) + ChatColor.GOLD + " stock(s), that would make them " + ChatColor.AQUA + " $" + ChatColor.GREEN + price.format(stock_price*z) + ChatColor.GOLD + " if they sold all of their stock(s)");
					return true;
				}
			}
			
			//Op Give
			if (args[0].equalsIgnoreCase("opgive"))
			{
				if (sender.isOp())
				{
					// Both a player name and an amount are required.
					if (args.length <=2)
					{
						sender.sendMessage(ChatColor.RED + "Please input a name and number of stocks.");
						return true;
					}
					//Give amount
					double n = Double.valueOf(args[2]);
					
					//Receiver's current stocks
					double g = config.getDouble("ServerData.stocks." + args[1]);
					
					// Keyed by the given name, so shares can be credited to a player who is
					// offline.
					config.set("ServerData.stocks." + args[1], n+g);
					
					sender.sendMessage(ChatColor.GOLD + "Given " + ChatColor.AQUA + args[1] + ChatColor.GOLD + " " + ChatColor.GREEN + Stock.format(n) + ChatColor.GOLD + " Stock shares");
					// The message is sent only when the receiver is online; the config is updated
					// either way.
					Player receiver = Bukkit.getPlayer(args[1]);
					if (receiver != null)
					{
						receiver.sendMessage(ChatColor.AQUA + sender.getName() + ChatColor.GOLD + " has given you " + ChatColor.AQUA + n + ChatColor.GOLD + " shares in the stock market");
					}
					this.saveConfig();
					
				}else
				{
					sender.sendMessage(ChatColor.RED + "You are not authorized to do that!!");
				}
				
				return true;
			}
			
			//Give stocks to another person
			if (args[0].equalsIgnoreCase("give"))
			{
				// Both a receiver name and an amount are required.
				if (args.length <=2)
				{
					sender.sendMessage(ChatColor.RED + "Please input a name and number of stocks.");
					return true;
				}
				//Your stock number
				double z = config.getDouble("ServerData.stocks." + sender.getName());
				
				// amount() is called three times on the same argument and gives the same result
				// each time.
				if (!isValidAmount(amount(args[2])))
				{
					sender.sendMessage(ChatColor.RED + "Please input a positive number of stocks.");
					return true;
				}

				//Given stocks
				if (amount(args[2]) <= z)
				{
					
					//Give amount
					double n = amount(args[2]);
					
					//Remove amount
					config.set("ServerData.stocks." + sender.getName(), z-n);
					
					//Receiver's current stocks
					double g = config.getDouble("ServerData.stocks." + args[1]);
					
					//Add amount
					config.set("ServerData.stocks." + args[1], n+g);
					
					sender.sendMessage(ChatColor.GOLD + "You have given " + ChatColor.AQUA + args[1] + ChatColor.GOLD + " " + ChatColor.GREEN + Stock.format(n) + ChatColor.GOLD + " Stock shares");
					Player receiver = Bukkit.getPlayer(args[1]);
					if (receiver != null)
					{
						receiver.sendMessage(ChatColor.AQUA + sender.getName() + ChatColor.GOLD + " has given you " + ChatColor.AQUA + Stock.format(n) + ChatColor.GOLD + " shares in the stock market");
					}
					this.saveConfig();
				}else
				{
					sender.sendMessage(ChatColor.RED + "YOU DO NOT HAVE THAT MANY STOCKS");
				}
				return true;
				
			}
			
			// An unrecognised stock subcommand falls through to here.
			return false;
		}
		
		
		return false;
	}
	
	//Get Time
	public long getTime()
	{
		// Returns the time of day, in ticks, of the world named "world".
		return Bukkit.getWorld("world").getTime();
	}
	
	//Main Loop
    public void mainLoop(){
        // First run after 1000 ticks, then every 200 ticks, which is ten seconds at 20 ticks per
        // second.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                long t = getTime();
                
                //Market opens at the start of the day
                if (t >= 300 && t <= 500)
                {               	               	
    				// A 2% morning decay: 15.00 becomes 14.70.
    				stock_price = stock_price*0.98;
    				for (Player p : Bukkit.getOnlinePlayers())
                	{
    					p.sendMessage(ChatColor.YELLOW + "Good MORNING! The stock market has opened once again!");
    					p.sendMessage(ChatColor.YELLOW + "Don't forget to use the " + ChatColor.AQUA + "/stock count "+ ChatColor.YELLOW + "to see how much you could make today!");
    					
                		//Add stock
                		double S = config.getDouble("ServerData.stocks." + p.getName());
                		// Each online player gets one free share every market morning.
                		config.set("ServerData.stocks." + p.getName(), S+1);
                	}
                		
                		boughtToday = new ArrayList<String>();
                		// The same floor as in onEnable keeps the price from settling near zero
                		// after repeated drops.
                		if (stock_price <= 0.15)
                		{
                			stock_price = 15.00;                			
                		}
                		// This persists the granted shares; the price itself is written only by
                		// onDisable.
                		saveConfig();
                		
                		//Run Random Event
                		randomEvents();
                }
            }
        }, 1000L, 200L);
    }
    
    /**
     * Both bounds are inclusive: random(1, 200) returns 1 to 200.
     */
    public int random(int min, int max)
    {
       Random rand = new Random();
       return rand.nextInt((max - min) + 1) + min;
    }
    
    /**
     * Unparseable text yields 0 instead of throwing, which isValidAmount then rejects.
     */
    private double amount(String a)
    {
       try
       {
          return Double.valueOf(a);
       }catch (NumberFormatException e)
       {
          return 0;
       }
    }
    
    private boolean isValidAmount(double a)
    {
       // Rejects zero, negatives and infinities, and also NaN, because NaN > 0 is false.
       return a > 0 && !Double.isInfinite(a);
    }
    
    //Do the randoms
    public void randomEvents()
    {
    		//Pick A Random Number
    		int r1 = random(1, 200);
    		// A crash needs r1 to equal r2. Each r1 from 1 to 200 lies within r2's 0 to 500 range,
    		// so the chance on any morning is 1 in 501.
    		int r2 = random(0, 500);
    		
    		//Change days without crash
    		daysSinceCrash = daysSinceCrash + 1;
    		
    		//Crash
    		if (r1 == r2)
    		{
    			// The counter was incremented above, so after a crash it reads 0 until the next
    			// morning.
    			daysSinceCrash = 0;
    			
    			// The same 45% cut as the crash command.
    			stock_price = (stock_price*(0.55));
				
				for (Player p : Bukkit.getOnlinePlayers())
				{
					p.sendMessage(ChatColor.RED + "RANDOM STOCK MARKET CRASH!");
					p.sendMessage(ChatColor.RED + "Use " + ChatColor.AQUA + "/stock count" + ChatColor.RED + " to see how much YOU lost!");
					boughtToday = new ArrayList<String>();
					saveConfig();							
				}
    		}
    }
    
}
