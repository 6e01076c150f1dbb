package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real WinduMIDlet once per test JVM in MicroEmulator's headless device, with the JSR-75
 * file system registered and every HTTP request sent to the portal stand-in (stubs/portal) through
 * the JVM's proxy settings; it returns once the first start's usage guide is closed. Keys are pressed through the emulator's display, as the phone's keypad does.
 */
final class Emulator {
    private static boolean started;
    private static Object portal;

    static synchronized WinduMIDlet start() {
        if (!started) {
            // a home of its own for each test JVM: the emulator keeps its file system under it
            try {
                File base = new File(System.getProperty("user.home"));
                base.mkdirs();
                System.setProperty("user.home", Files.createTempDirectory(base.toPath(), "phone").toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            startPortal();
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "SmsDevice", WinduMIDlet.class.getName(), "--propertiesjad", "WinduMIDlet.jad"});
            started = true;
            waitFor("the main menu", () -> WinduMIDlet.instance != null && WinduMIDlet.instance.canvas != null
                    && WinduMIDlet.instance.canvas.currentScreen() instanceof MainMenuScreen);
            // A first start (the record stores are in memory) shows the usage guide over the menu;
            // its right soft key is "back".
            waitFor("the usage guide", () -> current() instanceof MenuCanvas);
            press(WinduMIDlet.instance.rightSoftKey);
            waitFor("the menu canvas", () -> current() == WinduMIDlet.instance.canvas);
        }
        return WinduMIDlet.instance;
    }

    /** Copies stubs/portal/data and starts the stand-in on a free port; the emulator's HTTP goes there. */
    private static void startPortal() {
        try {
            Path data = Files.createTempDirectory("portal");
            Path from = new File("stubs/portal/data").toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path to = data.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to);
                    }
                }
            }
            Class<?> server = Class.forName("PortalServer");
            portal = server.getMethod("start", int.class, File.class).invoke(null, 0, data.toFile());
            int port = (Integer) server.getMethod("getPort").invoke(portal);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        } catch (Exception e) {
            throw new IllegalStateException("portal stand-in did not start", e);
        }
    }

    static Displayable current() {
        return WinduMIDlet.instance.getCurrentScreen();
    }

    /** Presses and releases a key on whatever the phone shows, and lets the program react. */
    static void press(int keyCode) {
        SceneCanvas canvas = WinduMIDlet.instance.canvas;
        if (current() == canvas) {   // the canvas drops a key while a slide runs or waits for its first frame
            waitFor("the slide's end", () -> !(Boolean) get(canvas, "switching")
                    && ((Boolean) get(canvas, "isActive") || (Byte) get(canvas, "transitionState") == 2));
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess(WinduMIDlet.instance).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        pause(300);
    }

    /** Presses the key of a game action (Canvas.LEFT, RIGHT, UP, DOWN, FIRE). */
    static void pressAction(int gameAction) {
        press(((Canvas) WinduMIDlet.instance.canvas).getKeyCode(gameAction));
    }

    /** Reads a field of the program's object, private or inherited, by name. */
    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException x) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            pause(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
