/*
 * Drives the plug-in end to end: each test starts a new ConsoleServer over a fresh temporary
 * folder, types lines such as join, chat, move and quit, and checks how the captured output ends.
 * expect clears the shared stream first, so each check sees only its own batch, and data() reads
 * the saved files under plugins/BratemexAuth in the same folder.
 */
package org.bratemex.auth;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.ConsoleServer;

// Runs the plug-in in the stand-in server
public class BratemexAuthTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so config and player data
     * never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ConsoleServer server;

    @Before
    public void start() throws Exception {
        server = new ConsoleServer(folder.getRoot(), new PrintStream(output, true));
        // plugin.yml and the compiled classes are read from target/classes, so the main build must
        // have run before these tests.
        server.load(new File("target/classes"));
    }

    private Path data(String name) {
        return folder.getRoot().toPath().resolve("plugins/BratemexAuth/" + name);
    }

    // Sends the lines and checks the end of what the server prints
    private void expect(String ending, String... lines) throws Exception {
        output.reset();
        for (String line : lines) {
            server.handle(line);
        }
        assertTrue(output.toString(), output.toString().trim().endsWith(ending));
    }

    @Test
    public void enableAndRegister() throws Exception {
        assertTrue(Files.exists(data("config.yml")));
        assertEquals("", Files.readString(data("playerdata.yml")));
        // Lines starting with a slash come from the console, which is not a player, so both
        // commands are refused and the expected ending spans the two replies.
        expect("command!\n[CAuth] Only players can use this command!", "/register secret1", "/login secret1");
        expect("Usage: /register <password>", "join Alice 127.0.0.2", "chat Alice /register a b");
        expect("at least 6 characters long!", "chat Alice /register abcde");
        expect("Successfully registered!", "chat Alice /register secret1");
        assertFalse(Files.readString(data("playerdata.yml")).contains("secret1"));
        expect("You are already registered!", "chat Alice /register secret2");
    }

    // Quitting logs out; a restarted server still knows the player
    @Test
    public void loginQuitAndRestart() throws Exception {
        expect("not registered! Use /register <password>", "join Alice 127.0.0.2", "chat Alice /login secret1");
        expect("Incorrect password!", "chat Alice /register secret1", "quit Alice", "join Alice 127.0.0.3", "chat Alice /login secret2");
        expect("Successfully logged in!", "chat Alice /login secret1");
        assertTrue(Files.readString(data("playerdata.yml")).contains("ip: 127.0.0.3"));
        expect("You are already logged in!", "chat Alice /login secret1");
        // A second start builds a new server on the same folder, so only what the plug-in saved to
        // disk carries over.
        start();
        expect("Please login using /login <password>", "join Alice 127.0.0.2");
    }

    @Test
    public void join() throws Exception {
        Files.writeString(data("config.yml"), "settings:\n  max-accounts-per-ip: 1");
        expect("Please register using /register <password>", "join Alice 127.0.0.2");
        // Rejoining from the address she registered from logs Alice in without a password, so the
        // move goes through.
        expect("based on IP!\nAlice move: went through", "chat Alice /register secret1", "quit Alice", "join Alice 127.0.0.2", "move Alice");
        expect("Bob was kicked: [CAuth] Too many accounts registered from this IP!", "join Bob 127.0.0.2");
    }

    @Test
    public void timeoutKicksOnlyTheUnauthenticated() throws Exception {
        Files.writeString(data("config.yml"), "settings:\n  login-timeout-seconds: 1");
        expect("Successfully registered!", "join Alice 127.0.0.2", "join Bob 127.0.0.3", "chat Bob /register secret1");
        output.reset();
        // The extra half second gives the server's scheduler thread time to run the kick before
        // the output is read.
        Thread.sleep(1500);
        assertEquals("Alice was kicked: [CAuth] Login timeout exceeded!\n", output.toString());
    }

    @Test
    public void actionsWaitForAuthentication() throws Exception {
        String[] actions = {"move Alice", "break Alice", "place Alice", "interact Alice", "chat Alice hi", "chat Alice /help"};
        server.handle("join Alice 127.0.0.2");
        // Joined with the warning as separator, each cancelled line is followed by the next
        // action's warning, and the two empty ends give the warnings for the chat and /help, which
        // print nothing else when cancelled.
        expect(String.join("\n[Alice] [CAuth] Please authenticate first!", "Alice move: cancelled", "\nAlice break: cancelled",
                "\nAlice place: cancelled", "\nAlice interact: cancelled", "", ""), actions);
        server.handle("chat Alice /register secret1");
        expect("Alice move: went through\nAlice break: went through\nAlice place: went through\n"
                + "Alice interact: went through\n<Alice> hi\n[Alice] Unknown command: /help", actions);
    }
}
