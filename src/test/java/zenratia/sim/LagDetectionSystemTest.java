/*
 * Checks that a game frame stalled for 200 ms produces a frame-lag report on System.err that is
 * followed by system timings. Standard error is copied into a buffer, and the buffer is matched
 * with a regular expression until the report shows up.
 */
package zenratia.sim;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import zenratia.net.server.TestServer;

import static org.junit.jupiter.api.Assertions.*;

public class LagDetectionSystemTest {

    /**
     * Group 1 captures the reported milliseconds, and \R makes the "System timings" line that
     * names MPhysSystem come directly after the lag line.
     */
    static final Pattern LAG = Pattern.compile("Detected frame lag, calculated: ([0-9.]+) ms.*\\R.*System timings:.*MPhysSystem");

    /**
     * Checks every match, not only the first, and returns true when any reported lag reaches
     * minMs: "calculated: 212.5 ms" passes for 200, while 150 does not.
     */
    static boolean loggedLag( String log, double minMs ) {
        Matcher m = LAG.matcher(log);
        while( m.find() ) {
            if( Double.parseDouble(m.group(1)) >= minMs ) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSlowFrameIsLoggedWithTheSystemTimings() throws Exception {
        TestServer.get();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Each byte goes both to the original stream and to the buffer, with autoflush on, so the
        // log still shows on the console.
        System.setErr(new PrintStream(new OutputStream() {
            public synchronized void write( int b ) {
                err.write(b);
                captured.write(b);
            }
        }, true));
        try {
            // Sleeping inside a queued game task stalls that frame for 200 ms.
            TestServer.get().getSystems().enqueue(() -> { Thread.sleep(200); return null; });
            assertTrue(TestServer.waitFor(30, () -> loggedLag(captured.toString(), 200)), captured.toString());
        } finally {
            // Restored in finally so a failed assertion doesn't leave the redirect in place for
            // other tests.
            System.setErr(err);
        }
    }
}
