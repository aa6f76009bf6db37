/*
 * Gates every joining player behind /register or /login: until a player's UUID is in the
 * authenticated set, this listener cancels their movement, block breaking and placing,
 * interaction, chat, and every command except /login and /register. On join, a delayed task is
 * scheduled that kicks the player if they are still unauthenticated when the configured timeout
 * ends. Calling setAuthenticated, or quitting, removes and cancels that task. Accounts live in
 * playerdata.yml as players.<uuid>.password and players.<uuid>.ip, and a registered player whose
 * address matches the stored ip is let in at once. LoginCommand and RegisterCommand call back into
 * the public methods here to read and change this state.
 */
package org.bratemex.auth;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class BratemexAuth extends JavaPlugin implements Listener {

    private File playerDataFile;
    /**
     * In-memory copy of playerdata.yml, loaded once in onEnable; the read methods query it, and
     * updatePlayerData changes it and then rewrites the whole file.
     */
    private FileConfiguration playerData;
    /**
     * Not persisted, so after a restart or rejoin each player starts unauthenticated unless their
     * IP matches. It is a concurrent set because the chat handler's event is asynchronous and
     * checks it off the main thread.
     */
    private final Set<UUID> authenticatedPlayers = ConcurrentHashMap.newKeySet();
    private final String PREFIX = ChatColor.GRAY + "[" + ChatColor.AQUA + "CAuth" + ChatColor.GRAY + "] " + ChatColor.WHITE;
    /**
     * At most one pending kick per UUID. An IP-authenticated player keeps their entry until they
     * quit; their task still fires, but it does nothing because the set check passes.
     */
    private final Map<UUID, BukkitTask> loginTimeoutTasks = new HashMap<>();

    @Override
    public void onEnable() {
        // Create config if it doesn't exist
        saveDefaultConfig();

        // Initialize player data file
        playerDataFile = new File(getDataFolder(), "playerdata.yml");
        if (!playerDataFile.exists()) {
            if (!playerDataFile.getParentFile().exists()) {
                playerDataFile.getParentFile().mkdirs();
            }
            try {
                playerDataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create playerdata.yml!");
                e.printStackTrace();
            }
        }
        playerData = YamlConfiguration.loadConfiguration(playerDataFile);

        // Register event listeners and commands
        getServer().getPluginManager().registerEvents(this, this);
        // Both commands must be declared in plugin.yml; otherwise getCommand returns null and
        // enabling fails here.
        getCommand("register").setExecutor(new RegisterCommand(this));
        getCommand("login").setExecutor(new LoginCommand(this));
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String ip = player.getAddress().getAddress().getHostAddress();

        // Delay is given in ticks (20 per second)
        int timeoutSeconds = getConfig().getInt("settings.login-timeout-seconds", 60);
        // Scheduled before any check, so every joiner has a deadline. With the default of 60
        // seconds, the delay is 60 * 20 = 1200 ticks. The lambda checks the set again when it
        // fires, so a player who has authenticated by then stays online.
        BukkitTask task = getServer().getScheduler().runTaskLater(this, () -> {
            if (!isAuthenticated(player.getUniqueId())) {
                player.kickPlayer(PREFIX + ChatColor.RED + "Login timeout exceeded!");
            }
        }, timeoutSeconds * 20L);
        loginTimeoutTasks.put(player.getUniqueId(), task);

        // There are three outcomes: a registered player with a matching stored IP enters without a
        // password, one with a different IP must /login, and an unregistered player must /register
        // unless the IP already has the allowed number of accounts.
        if (isRegistered(player.getUniqueId())) {
            String storedIp = getStoredIp(player.getUniqueId());
            if (storedIp != null && storedIp.equals(ip)) {
                authenticatedPlayers.add(player.getUniqueId());
                player.sendMessage(PREFIX + ChatColor.GREEN + "Automatically authenticated based on IP!");
            } else {
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Please login using /login <password>");
            }
        } else {
            if (canRegisterFromIp(ip)) {
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Please register using /register <password>");
            } else {
                player.kickPlayer(PREFIX + ChatColor.RED + "Too many accounts registered from this IP!");
            }
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Unlike the handlers below, this one sends no message, since move events arrive
        // continually while a player moves.
        if (!isAuthenticated(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!isAuthenticated(event.getPlayer().getUniqueId())) {
            // Only the first word is compared, after lowercasing, so "/LOGIN pw" passes while any
            // other spelling of the command is blocked.
            String command = event.getMessage().split(" ")[0].toLowerCase();
            if (!command.equals("/login") && !command.equals("/register")) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(PREFIX + ChatColor.RED + "Please authenticate first!");
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Clearing this means a rejoin runs the join checks again instead of staying logged in.
        authenticatedPlayers.remove(uuid);
        BukkitTask task = loginTimeoutTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!isAuthenticated(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(PREFIX + ChatColor.RED + "Please authenticate first!");
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isAuthenticated(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(PREFIX + ChatColor.RED + "Please authenticate first!");
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!isAuthenticated(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(PREFIX + ChatColor.RED + "Please authenticate first!");
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (!isAuthenticated(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(PREFIX + ChatColor.RED + "Please authenticate first!");
        }
    }

    public boolean isAuthenticated(UUID uuid) {
        return authenticatedPlayers.contains(uuid);
    }

    public void setAuthenticated(UUID uuid) {
        authenticatedPlayers.add(uuid);
        // Removing the task here stops the kick; otherwise it would stay in the map until quit.
        BukkitTask task = loginTimeoutTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    public boolean isRegistered(UUID uuid) {
        // Registration means only that a password key exists; the ip key is not required.
        return playerData.contains("players." + uuid + ".password");
    }

    public String getStoredIp(UUID uuid) {
        return playerData.getString("players." + uuid + ".ip");
    }

    /**
     * Overwrites both fields and writes the file on every call; since register and each successful
     * login call this, the stored IP is always the address last used for one of them.
     */
    public void updatePlayerData(UUID uuid, String password, String ip) {
        playerData.set("players." + uuid + ".password", password);
        playerData.set("players." + uuid + ".ip", ip);
        savePlayerData();
    }

    // PBKDF2 hash kept as "salt$hash", salted as the stored hash is, or anew
    public String hashPassword(String password, String storedHash) {
        // Text before the first '$' is reused as salt, so a stored "abc$XYZ" recomputes with salt
        // "abc" and the full "salt$hash" string can be compared. When storedHash is null or has no
        // '$', a fresh random UUID string is used; it contains no '$', so a later split recovers
        // it exactly.
        String salt = storedHash != null && storedHash.contains("$") ? storedHash.split("\\$")[0] : UUID.randomUUID().toString();
        try {
            // 100000 iterations with a 256-bit key give 32 bytes, which Base64 encodes as 44
            // characters after the salt and '$'.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(), 100000, 256)).getEncoded();
            return salt + "$" + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            // Turned unchecked so callers need no try block; it reaches the command executor that
            // called it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts stored records whose ip equals this one. With the default limit of 3, a player from
     * an IP that already has 3 records is refused, because 3 < 3 is false. On first use it also
     * creates and saves an empty players section.
     */
    private boolean canRegisterFromIp(String ip) {
        int maxAccounts = getConfig().getInt("settings.max-accounts-per-ip", 3);
        int currentAccounts = 0;

        if (playerData.contains("players")) {
            ConfigurationSection playersSection = playerData.getConfigurationSection("players");
            if (playersSection != null) {
                for (String uuid : playersSection.getKeys(false)) {
                    if (ip.equals(playerData.getString("players." + uuid + ".ip"))) {
                        currentAccounts++;
                    }
                }
            }
        } else {
            playerData.createSection("players");
            try {
                playerData.save(playerDataFile);
            } catch (IOException e) {
                getLogger().severe("Could not save player data!");
            }
        }
        return currentAccounts < maxAccounts;
    }

    /**
     * Failures are logged, not thrown, so the in-memory data keeps the change even if the disk
     * write fails.
     */
    private void savePlayerData() {
        try {
            playerData.save(playerDataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save player data!");
        }
    }

    public String getPrefix() {
        return PREFIX;
    }

    public FileConfiguration getPlayerData() {
        return playerData;
    }
}
