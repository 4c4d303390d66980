/*
 * Checks that SystemInfo built from null has a build date starting with a yyyy-mm-dd pattern and
 * that its written report carries that date and the JVM version property.
 */
package zenratia;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class SystemInfoTest {

    @Test
    public void writesReportWithBuildDate() {
        SystemInfo info = SystemInfo.initialize(null);
        assertNotNull(info.getBuildDate());
        // The date is the failure message, so a mismatch prints it.
        assertTrue(info.getBuildDate().matches("\\d{4}-\\d{2}-\\d{2}.*"), info.getBuildDate());

        StringWriter out = new StringWriter();
        info.write(new PrintWriter(out, true));
        String report = out.toString();
        assertTrue(report.contains("Zenratia Build Date:" + info.getBuildDate()), report);
        assertTrue(report.contains("java.vm.version"), report);
    }
}
