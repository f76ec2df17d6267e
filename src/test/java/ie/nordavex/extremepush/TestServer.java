/*
 * Holds one server process at a time in a static field, so each test class starts it before its
 * tests and stops it after them.
 */
package ie.nordavex.extremepush;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Starts stubs/PushServer.java on a free port of 127.0.0.1 with an inbox data file, and waits for
 * the replies that the library hands to the main looper.
 */
public class TestServer {
    private static Process process;

    /** Returns the server URL. */
    public static String start(String inbox) throws Exception {
        Path data = Files.createTempFile("inbox", ".txt");
        Files.writeString(data, inbox);
        // Runs the current JDK's java in single-file source mode; port 0 lets the server pick a
        // free port.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/PushServer.java", "0", data.toString()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return line.substring(line.indexOf("http"));
    }

    public static void stop() {
        process.destroy();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s. Each round idles the main looper so posted
        // callbacks run. On timeout it returns silently and leaves the asserts to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
