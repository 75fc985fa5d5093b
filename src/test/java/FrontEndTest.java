import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrontEndTest {
    /** Sound prompt, the two logos, the loading bar, the one-time online intro, the main menu. */
    @Test
    public void startsThroughTheSoundPromptAndLogosToTheMainMenu() throws Exception {
        // start(true) begins from an empty store, so the sound prompt and the one-time intro both
        // appear.
        Phone phone = Phone.start(true);
        phone.screen(2, 1);
        phone.press(Phone.FIRE);
        phone.waitFor("GameCanvas", "screenMode", 2, 5000);
        // Screen mode 2 must be reached first and then mode 3; the second wait allows up to 12 s.
        phone.waitFor("GameCanvas", "screenMode", 3, 12000);
        phone.screen(1, 37);
        phone.press(Phone.FIRE);
        phone.screen(1, 0);
        phone.hold('0', 0);                       // a tap between two frames counts for one frame only
        // A tap of 0 ms is gone by the next frame, so lastKey is back to 0.
        assertEquals(0, phone.getInt("GameCanvas", "lastKey"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.screen(1, 20);
        assertEquals("Version 1.0.0", text(phone));
    }

    /** Sound and vibration chosen in Options are read back by the next start of the game. */
    @Test
    public void optionsSurviveARestart() throws Exception {
        Phone phone = Phone.start(true);
        phone.screen(2, 1);
        phone.press(Phone.FIRE);
        phone.screen(1, 37);
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.screen(1, 3);
        int sound = phone.getInt("GameLogic", "soundOn");
        int vibration = phone.getInt("GameLogic", "vibrationOn");
        // RIGHT toggles sound, then vibration; SOFT_RIGHT leaves Options.
        phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.SOFT_RIGHT);
        phone.screen(1, 0);
        Phone again = Phone.start(false);
        // Each option was toggled once, so the restart must read the opposite value (^ 1 turns 0
        // into 1 and 1 into 0).
        assertEquals(sound ^ 1, again.getInt("GameLogic", "soundOn"));
        assertEquals(vibration ^ 1, again.getInt("GameLogic", "vibrationOn"));
    }

    /** The dynamic text segment 0, as the about screen shows it. */
    static String text(Phone phone) throws Exception {
        Object buffer = phone.get("GameLogic", "wideBuffer");
        // textWidths[0] gives the length of segment 0.
        short[] widths = (short[]) phone.get("GameLogic", "textWidths");
        java.lang.reflect.Method charAt = buffer.getClass().getMethod("charAt", int.class);
        // charAt is found at run time on the buffer's class; setAccessible allows the call even if
        // that class is not public.
        charAt.setAccessible(true);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < widths[0]; i++) {
            // invoke returns the char boxed as a Character, which is unboxed before it is
            // appended.
            s.append((char) (Character) charAt.invoke(buffer, i));
        }
        return s.toString();
    }
}
