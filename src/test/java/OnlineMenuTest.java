import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

public class OnlineMenuTest {
    /**
     * Play, Online, login needed, the keypad (nine digits, Del), a 9-digit code typed on the number
     * keys, linked, the games and the friends list with their names.
     */
    @Test
    public void linksAnAccountByCodeAndLoadsTheLists() throws Exception {
        // The store is a temporary file, so each run starts from the same two players.
        File store = File.createTempFile("online-store", ".txt");
        store.deleteOnExit();
        // two players are there before this phone links (users 1 and 2)
        Files.write(store.toPath(), ("user\t1\t900000001\tpw1\tAbcdefghijklmnop\t0\t0\t0\t0\n"
                + "user\t2\t900000002\tpw2\t\u00c5\u00c5\u00c5\u00c5\t0\t0\t0\t0\n").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port; the real port is read through getAddress().
        HttpServer server = OnlineServerStub.start(0, store.getPath());
        try {
            File jad = File.createTempFile("pool3d", ".jad");
            jad.deleteOnExit();
            String props = new String(Files.readAllBytes(new File("pool3d.jad").toPath()), StandardCharsets.UTF_8);
            // A copy of pool3d.jad points SVR_URL at the stub server, so the phone talks only to
            // it.
            props = props.replaceAll("SVR_URL: .*", "SVR_URL: 127.0.0.1:" + server.getAddress().getPort());
            Files.write(jad.toPath(), props.getBytes(StandardCharsets.UTF_8));

            Phone phone = Phone.start(true, jad.getPath());
            phone.screen(2, 1);
            phone.press(Phone.FIRE);
            phone.screen(1, 37);
            phone.press(Phone.FIRE);
            phone.screen(1, 0);
            phone.press(Phone.FIRE);                                     // Play
            phone.screen(1, 5);
            phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Online: no account yet
            phone.screen(1, 36);
            phone.press(Phone.FIRE);
            phone.screen(1, 28);
            phone.press(Phone.DOWN, Phone.FIRE);                         // the keypad
            phone.screen(1, 29);
            // Nine presses of FIRE on the keypad's first key enter nine 1s; the keypad must stay
            // open after each press.
            for (int i = 0; i < 9; i++) {
                phone.press(Phone.FIRE);                                 // "1"
                phone.screen(1, 29);
            }
            phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Del takes back the ninth digit
            phone.screen(1, 29);
            // Del moves the cursor back from 9 to 8 and clears digit 8.
            assertEquals(8, phone.getInt("GameLogic", "digitCursor"));
            assertEquals(0, ((int[]) phone.get("GameLogic", "digits"))[8]);
            phone.press(Phone.SOFT_RIGHT);
            phone.screen(1, 28);
            // The number keys type the code directly, without the keypad; FIRE sends it.
            phone.press('1', '2', '3', '4', '5', '6', '7', '8', '9', Phone.FIRE);
            phone.screen(1, 31);                                         // linked
            // Users 1 and 2 are already in the store, so the new account gets id 3.
            assertEquals(3, phone.getInt("GameSync", "userId"));
            // the other player challenges this one
            ask(server, "action=create_match&user_id=1&other_id=3&style=1");
            phone.press(Phone.FIRE);
            phone.screen(1, 23);                                         // current games
            // The one game listed is the match user 1 just created.
            assertEquals(1, phone.getInt("GameLogic", "savedCount"));
            phone.press(Phone.RIGHT);
            phone.screen(1, 24);                                         // friends
            // Both stored players appear as friends, with user 1 first.
            assertEquals(2, phone.getInt("GameLogic", "savedCountB"));
            assertEquals(1, ((int[]) phone.get("GameSync", "friendIds"))[0]);
            // a name decodes to its own characters only, whatever the name before it left behind
            char[][] names = (char[][]) phone.get("GameLogic", "levelNamesB");
            // trim drops the characters left in the array after the name.
            assertEquals("Abcdefghijklmnop", new String(names[0]).trim());
            assertEquals("\u00c5\u00c5\u00c5\u00c5", new String(names[1]).trim());
        } finally {
            // The server is stopped even when an assertion fails, so its port is freed.
            server.stop(0);
        }
    }

    /** Sends a command to the stand-in, as another player's phone does. */
    static void ask(HttpServer server, String query) throws Exception {
        // openStream sends the request; the reply is not read, and close releases the connection.
        new java.net.URL("http://127.0.0.1:" + server.getAddress().getPort() + "/pool/server.php?ok=1&" + query).openStream().close();
    }
}
