import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * One start of the game in MicroEmulator's headless host, in a class loader of its own, so that a
 * second Phone is a real restart: nothing is shared but the record stores under user.home.
 */
final class Phone {
    /**
     * Negative key codes, passed unchanged to the current displayable's keyPressed and
     * keyReleased.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    final ClassLoader loader;

    private Phone(String jad) throws Exception {
        // Every class path entry goes into the phone's own loader, so the emulator, the game and
        // the test probes are all loaded again for each Phone.
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        // The parent is the system loader's parent, so class path classes are never delegated to
        // the test's loader: each phone has its own copy of every static field.
        loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        final Method main = loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
        final String[] args = {"--rms", "file", "--appclassloader", "system", "ProjectMain", "--propertiesjad", jad};
        Thread host = new Thread() {
            public void run() {
                // Code in the host that uses the context loader resolves against this phone, not
                // the test's loader.
                Thread.currentThread().setContextClassLoader(loader);
                try {
                    main.invoke(null, (Object) args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // A daemon thread, so a host still running does not keep the JVM alive after the tests
        // end.
        host.setDaemon(true);
        host.start();
        // The constructor returns only once the game has set GameCanvas.screenMode to 1, or it
        // fails after 20 s.
        waitFor("GameCanvas", "screenMode", 1, 20000);
    }

    /** Starts the game with the repository's JAD; fresh clears the record stores first. */
    static Phone start(boolean fresh) throws Exception {
        return start(fresh, "pool3d.jad");
    }

    /** As start(fresh), with the application properties of another JAD. */
    static Phone start(boolean fresh, String jad) throws Exception {
        if (fresh) {
            // Removes the emulator's directory under user.home, which holds the record stores that
            // every phone shares.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        return new Phone(jad);
    }

    /** Starts the game and goes through the sound prompt, the logos and the online intro to the main menu. */
    static Phone toMainMenu(boolean fresh, String jad) throws Exception {
        Phone phone = start(fresh, jad);
        phone.screen(2, 1);
        phone.press(FIRE);
        phone.waitFor("GameLogic", "screenId", 1, 20000);
        // Gives subState time to settle before it is read.
        Thread.sleep(300);
        if (phone.getInt("GameLogic", "subState") == 37) {
            phone.press(FIRE);
        }
        phone.screen(1, 0);
        return phone;
    }

    /**
     * Deletes depth first; listFiles gives null for a plain file or a missing path, and a failed
     * delete is ignored.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * The class is looked up through this phone's loader, so reads and writes reach this phone's
     * copy. Only static fields work, because get and set pass null.
     */
    Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    int getInt(String cls, String name) throws Exception {
        // Any numeric field is read as an int, so a long is narrowed.
        return ((Number) get(cls, name)).intValue();
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Runs the probe's call() inside this phone, where it sees the game's classes directly. */
    Object run(Class<? extends java.util.concurrent.Callable<?>> probe) throws Exception {
        // The probe is loaded again by name in this phone, so its references to game classes reach
        // this phone's copies. It needs a no-argument constructor.
        java.lang.reflect.Constructor<?> c = loader.loadClass(probe.getName()).getDeclaredConstructor();
        c.setAccessible(true);
        try {
            return ((java.util.concurrent.Callable<?>) c.newInstance()).call();
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Waits until the static int field holds the value; fails after the timeout. */
    void waitFor(String cls, String name, int value, long millis) throws Exception {
        // The deadline is checked only after a read, so even a zero timeout reads the field once.
        // Reads repeat every 20 ms.
        long end = System.currentTimeMillis() + millis;
        while (getInt(cls, name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + name + " is " + getInt(cls, name) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the menu file and screen, e.g. screen(1, 3) for the options of the main menu. */
    void screen(int menu, int screen) throws Exception {
        waitFor("GameLogic", "screenId", menu, 30000);
        waitFor("GameLogic", "subState", screen, 30000);
        // a screen takes keys once its first paint has found its key record
        for (int i = 0; i < 50 && getInt("GameLogic", "callReturnPos") <= 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /**
     * Presses the key until the menu shows the screen: a screen takes its keys only once it has
     * been painted, which a probe that changed the screen from the test's thread may have delayed.
     */
    void pressUntil(int keyCode, int menu, int screen) throws Exception {
        // At most 10 presses, 300 ms apart. If the screen is still not reached, screen() fails
        // after its own 30 s wait.
        for (int i = 0; i < 10 && (getInt("GameLogic", "screenId") != menu || getInt("GameLogic", "subState") != screen); i++) {
            press(keyCode);
            Thread.sleep(300);
        }
        screen(menu, screen);
    }

    /** Presses and releases a key, held for some frames as a player does, and gives the game a few more. */
    void press(int... keyCodes) throws Exception {
        for (int code : keyCodes) {
            // With the 150 ms pause after the release, each key takes about 300 ms.
            hold(code, 150);
        }
    }

    /** Presses a key, holds it down for the given time, releases it and gives the game some frames. */
    void hold(int code, long millis) throws Exception {
        // Looked up again for each key, so the key goes to whatever displayable is current now,
        // found through the midlet kept in GameCanvas.midlet.
        Object canvas = loader.loadClass("javax.microedition.lcdui.Display").getMethod("getDisplay",
                loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, get("GameCanvas", "midlet"));
        canvas = canvas.getClass().getMethod("getCurrent").invoke(canvas);
        Method pressed = canvas.getClass().getMethod("keyPressed", int.class);
        Method released = canvas.getClass().getMethod("keyReleased", int.class);
        // Lets the methods be invoked even when the displayable's class is not public.
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, code);
        Thread.sleep(millis);
        released.invoke(canvas, code);
        Thread.sleep(150);
    }
}
