// Stand-in for the Minecraft server that hosts a Bukkit plug-in: it loads the plug-in that plugin.yml on
// its classpath names, provides Vault's Economy from memory, and takes console lines (see line()).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server implements PluginManager, ServicesManager, BukkitScheduler {
    final World world = new World();
    final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>(Set.of("CONSOLE")); // the console is an operator
    private final Map<String, JavaPlugin> plugins = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Bank bank = new Bank();
    private final PrintStream out;
    private final Player console = new Sender("CONSOLE");
    private final Map<String, Map<String, Object>> commands;
    private final JavaPlugin plugin;
    private boolean enabled = true;
    private long ticks;

    /** Loads and enables the plug-in, its data folder under folder/plugins; without vault, Vault is missing. */
    @SuppressWarnings("unchecked")
    public Server(File folder, PrintStream out, boolean vault) throws ReflectiveOperationException {
        this.out = out;
        Bukkit.server = this;
        if (vault) {
            plugins.put("Vault", new JavaPlugin() { });
            services.put(Economy.class, bank);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        commands = (Map<String, Map<String, Object>>) yml.get("commands");
        String name = (String) yml.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name), new File(folder, "plugins/" + name));
        plugins.put(name, plugin);
        plugin.onEnable();
    }

    /** Runs in FOLDER (the first argument, else here) on the console lines of standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "."), System.out, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && server.line(line)) {
        }
        server.line("stop");
    }

    /** Takes one console line; answers false once the server has stopped. */
    public boolean line(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "stop":
                disablePlugin(plugin);
                return false;
            case "join":
                Player player = new Sender(w[1]);
                players.put(w[1], player);
                call(new PlayerJoinEvent(player));
                break;
            case "op":
                ops.add(w[1]);
                break;
            case "money":
                if (w.length > 2) {
                    bank.depositPlayer(w[1], Double.parseDouble(w[2]));
                }
                Double balance = bank.balances.get(w[1]);
                out.println(balance == null ? w[1] + " has no account" : w[1] + " has " + balance);
                break;
            case "tick":
                for (long n = Long.parseLong(w[1]); n > 0; n--) {
                    tick();
                }
                break;
            case "time":
                world.time = Long.parseLong(w[1]);
                break;
            default:
                CommandSender sender = w[0].equals("CONSOLE") ? console : players.get(w[0]);
                String label = w.length > 1 && w[1].startsWith("/") ? w[1].substring(1).toLowerCase() : "";
                if (sender == null || !enabled || !commands.containsKey(label)) {
                    out.println("Unknown player or command: " + line);
                    break;
                }
                try {
                    if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(w, 2, w.length))) {
                        sender.sendMessage((String) commands.get(label).get("usage"));
                    }
                } catch (RuntimeException e) {
                    System.err.println(e);
                    sender.sendMessage("An internal error occurred while attempting to perform this command");
                }
        }
        return true;
    }

    /**
     * Ticks happen only when a tick line asks for them, not about twenty times a second as on a
     * running server.
     */
    private void tick() {
        ticks++;
        world.time = (world.time + 1) % 24000;
        for (Task task : new ArrayList<>(tasks)) {
            if (tasks.contains(task) && ticks >= task.first && (ticks - task.first) % task.period == 0) {
                task.run.run();
            }
        }
    }

    private void call(Object event) {
        for (Listener listener : new ArrayList<>(listeners.keySet())) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(JavaPlugin plugin) {
        if (plugin == this.plugin && enabled) {
            enabled = false;
            tasks.removeIf(task -> task.owner == plugin);
            listeners.values().removeIf(owner -> owner == plugin);
            plugin.onDisable();
        }
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.put(listener, plugin);
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }

    @Override
    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
        tasks.add(new Task(plugin, run, ticks + delay, period));
        return tasks.size();
    }

    private record Task(JavaPlugin owner, Runnable run, long first, long period) {
    }

    private class Sender implements Player {
        private final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            // Colour codes are stripped before printing, where a real client shows them as
            // colours.
            out.println("[" + name + "] " + message.replaceAll("\u00a7.", ""));
        }

        @Override
        public boolean isOp() {
            return ops.contains(name);
        }
    }

    /** Vault's Economy kept in memory: a deposit opens the account. */
    private static class Bank implements Economy {
        final Map<String, Double> balances = new HashMap<>();

        @Override
        public boolean hasAccount(String playerName) {
            return balances.containsKey(playerName);
        }

        @Override
        public boolean createPlayerAccount(String playerName) {
            return balances.putIfAbsent(playerName, 0.0) == null;
        }

        @Override
        public boolean has(String playerName, double amount) {
            return balances.getOrDefault(playerName, 0.0) >= amount;
        }

        @Override
        public boolean withdrawPlayer(String playerName, double amount) {
            if (!has(playerName, amount)) {
                return false;
            }
            balances.merge(playerName, -amount, Double::sum);
            return true;
        }

        @Override
        public boolean depositPlayer(String playerName, double amount) {
            balances.merge(playerName, amount, Double::sum);
            return true;
        }
    }
}
