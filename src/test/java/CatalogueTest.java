import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The more-games catalogue of the main menu, with the products of pool3d.jad. */
public class CatalogueTest {
    /** Collects the links the game hands to the phone (MicroEmulator reports each request). */
    public static class Requests implements Callable<Object>, org.microemu.app.ui.MessageListener {
        /**
         * The list is static so that call() and showMessage share it. It collects every link
         * reported after the listener is added.
         */
        static final List<String> urls = new ArrayList<String>();

        public Object call() {
            org.microemu.app.ui.Message.addListener(this);
            return urls;
        }

        public void showMessage(int level, String title, String text, Throwable t) {
            if (text.indexOf("handle the following URL") >= 0) {
                // The link is the last space-separated word of the message.
                urls.add(text.substring(text.lastIndexOf(' ') + 1));
            }
        }
    }

    @Test
    public void browsingWrapsAndAConfirmedButtonRequestsItsOwnLink() throws Exception {
        Phone phone = Phone.toMainMenu(true, "pool3d.jad");
        List<?> urls = (List<?>) phone.run(Requests.class);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("GameCanvas", "screenMode", 8, 5000);
        Object screen = phone.get("GameLogic", "menuScreen");
        // productIndex is declared in the superclass of the screen, so looking it up on the
        // screen's own class would not find it.
        java.lang.reflect.Field index = screen.getClass().getSuperclass().getDeclaredField("productIndex");
        index.setAccessible(true);
        // four slots: the logo, then three products; both directions wrap round
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(0, index.getInt(screen));
        phone.press(Phone.LEFT);
        assertEquals(3, index.getInt(screen));
        // the buy button of the last product, then the confirmation
        phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        // This gives the request time to be reported before the list is counted.
        Thread.sleep(500);
        assertEquals(1, urls.size());
        // Only the product at index 3 was confirmed, so exactly its link is expected.
        assertEquals("http://127.0.0.1/games/snooker/buy", urls.get(0));
    }
}
