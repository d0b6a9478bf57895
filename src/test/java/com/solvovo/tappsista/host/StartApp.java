// Host stand-in: the README's start, the app launched under Robolectric and driven by lines on standard input.
package com.solvovo.tappsista.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

/**
 * Runs the server stand-ins, creates the app and launches its launcher activity, then does each line read on
 * standard input (see the README's Start section) until the input ends, with the main looper running meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * A fresh String object, matched by identity in the loop below, so a typed line reading "end
     * of input" is an ordinary command and only the reader thread's own marker ends the run.
     */
    private static final String END = new String("end of input");

    /**
     * Runs this class through JUnit so the Robolectric runner sets up the Android environment
     * around start(), prints each failure's trace, and exits with status 0 on success and 1
     * otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer.start();
        AndroidHost host = new AndroidHost();
        host.cameras();
        host.launch();
        System.out.println("started; type lines (see the README), the start ends with the input");
        // The reader thread hands lines over through this queue; only the test thread touches the
        // host, polling the queue and pumping the host while no line is waiting.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Queued after the input ends or a read fails, so the loop always stops; add never
            // blocks because the queue is unbounded.
            lines.add(END);
        }, "stdin");
        // A daemon, so a reader still blocked in readLine cannot by itself keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // Waits up to 20 ms for a line; on a timeout host.pump() runs instead, so while
            // nothing is typed the host is pumped about every 20 ms.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.pump();
                continue;
            }
            // Identity, not equals: only the marker object queued by the reader ends the loop.
            if (line == END) {
                break;
            }
            line = line.trim();
            // Blank lines and lines starting with # (after trimming) are skipped without being
            // echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(host, line);
            } catch (AndroidHost.HostException | NumberFormatException e) {
                System.out.println("! " + e.getMessage());
            }
        }
    }

    private void run(AndroidHost host, String line) throws Exception {
        // The line is trimmed and non-empty here, so words[0] is the command name; arguments are
        // split on any run of whitespace.
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "tap":
                // With two or more arguments the second must be an integer, e.g. "tap ok 2" calls
                // tap("ok", 2); otherwise tap takes the one target.
                if (words.length > 2) {
                    host.tap(words[1], Integer.parseInt(words[2]));
                } else {
                    host.tap(argument(words, 1));
                }
                break;
            case "type":
                // The text is the rest of the line after the target, inner spacing kept; "type
                // name" alone types the empty string.
                host.type(argument(words, 1), words.length > 2 ? afterWords(line, 2) : "");
                break;
            case "press":
                host.press(afterWords(line, 1));
                break;
            case "back":
                host.back();
                break;
            case "gps":
                host.gps(Double.parseDouble(argument(words, 1)), Double.parseDouble(argument(words, 2)));
                break;
            case "book":
                // With more than three words the address is the rest of the line; otherwise it is
                // built from the coordinates, e.g. "book 4.6 -74.08" gives "4.6, -74.08". Missing
                // coordinates fail in argument() before any parsing.
                String address = words.length > 3 ? afterWords(line, 3) : argument(words, 1) + ", " + argument(words, 2);
                double latitude = Double.parseDouble(words[1]);
                double longitude = Double.parseDouble(words[2]);
                server(() -> {
                    String[] booking = StandInServer.createBooking(latitude, longitude, address, "Passenger");
                    System.out.println("booking " + booking[0] + ", pickup code " + booking[1]);
                });
                host.pump();
                break;
            case "direct":
                // Computed first: afterWords needs at least six words, so words[1] to words[4]
                // exist when the lambda reads them.
                String passenger = afterWords(line, 5);
                server(() -> {
                    String[] booking = StandInServer.directBooking(words[1], Double.parseDouble(words[2]),
                            Double.parseDouble(words[3]), passenger, words[4]);
                    System.out.println("booking " + booking[0] + ", pickup code " + booking[1]);
                });
                break;
            case "message":
                // Parsed before the server call, so a non-numeric type fails as a
                // NumberFormatException without reaching the server.
                int type = Integer.parseInt(argument(words, 2));
                String text = afterWords(line, 3);
                server(() -> StandInServer.messageDriver(words[1], type, text));
                break;
            case "push":
                String pushed = afterWords(line, 2);
                server(() -> StandInServer.pushText(words[1], pushed));
                host.pump();
                break;
            case "driver":
                String name = afterWords(line, 3);
                server(() -> {
                    // Apart from the two credentials and the name, the driver gets fixed values,
                    // and it is approved straight after registering.
                    StandInServer.registerDriver(words[1], words[2], name, "", "3001234567", "", "ABC123", 1);
                    StandInServer.approveDriver(words[1]);
                });
                break;
            case "chat":
                String said = afterWords(line, 2);
                server(() -> StandInServer.chatSend(words[1], "Passenger", said));
                host.pump();
                break;
            case "migrate":
                String brand = argument(words, 2);
                String easyId = argument(words, 3);
                server(() -> StandInServer.setMigrationData(String.valueOf(StandInServer.driverId(words[1])), brand,
                        easyId, words[1], false));
                break;
            case "restart":
                host.restart();
                break;
            case "upgrade":
                // An earlier version of the app kept the driver's cedula in its own file, which stays through the update.
                host.getApplication().getSharedPreferences("solvovo.tappsista", 0).edit().putString("cedula", argument(words, 1)).commit();
                host.restart();
                break;
            case "wait":
                // The argument may be fractional, e.g. "wait 0.5".
                host.waitFor(Double.parseDouble(argument(words, 1)));
                break;
            case "print":
                System.out.print(host.screen());
                break;
            case "screenshot":
                // The path is the rest of the line, so it may contain spaces; a relative path is
                // resolved against the working directory, as the printed absolute path shows.
                File png = new File(afterWords(line, 1));
                host.screenshot(png);
                System.out.println("saved " + png.getAbsolutePath());
                break;
            default:
                // Reported with "!" like any other bad line; the loop goes on.
                throw new AndroidHost.HostException("unknown command " + words[0]);
        }
    }

    /** Plays the other side on the server stand-in; what it refuses (e.g. an unknown driver) is the line's fault. */
    private static void server(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            throw new AndroidHost.HostException(e.getMessage());
        }
    }

    /** The rest of the line after its first words. */
    private static String afterWords(String line, int count) {
        // A limit of count + 1 leaves the rest of the line unsplit in the last part, e.g. "type to
        // hola  mundo" with count 2 gives "hola  mundo" with its double space.
        String[] parts = line.split("\\s+", count + 1);
        if (parts.length <= count) {
            // Fewer than count + 1 parts means nothing follows the first count words.
            throw new AndroidHost.HostException(parts[0] + " needs a text (see the README)");
        }
        return parts[count];
    }

    private static String argument(String[] words, int index) {
        // Errors name the command, words[0], so the printed message says which line was short.
        if (index >= words.length) {
            throw new AndroidHost.HostException(words[0] + " needs more arguments (see the README)");
        }
        return words[index];
    }
}
