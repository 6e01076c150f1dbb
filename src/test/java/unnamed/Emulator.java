package unnamed;

import org.microemu.app.Headless;

/** Starts MicroEmulator's headless device once per test JVM, so that LCDUI images and screens work. */
final class Emulator {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--impl", "org.microemu.cldc.file.FileSystem"});
            started = true;
        }
    }
}
