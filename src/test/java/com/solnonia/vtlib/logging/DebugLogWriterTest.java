/*
 * Exercises the static DebugLogWriter. Entries are written and then read back from the file that
 * getDebugLogFile reports. After zipLogFolder, the process's open file descriptors are checked for
 * any that point into the log folder.
 */
package com.solnonia.vtlib.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLogWriterTest {

    @Test
    public void entriesAreAppendedToTheWeeksDebugLog() throws Exception {
        assertTrue(DebugLogWriter.writeDebugEntry("SYNC", "first entry"));
        assertTrue(DebugLogWriter.writeDebugEntry("VBUS", "second entry"));

        File file = DebugLogWriter.getDebugLogFile();
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("SYNC first entry"));
        // The first entry must appear before the second, so writes append in call order.
        assertTrue(text.indexOf("SYNC first entry") < text.indexOf("VBUS second entry"));
    }

    @Test
    public void zippingTheLogFolderLeavesNoLogFileOpen() throws Exception {
        assertTrue(DebugLogWriter.writeDebugEntry("SYNC", "an entry"));
        assertNotNull(DebugLogWriter.zipLogFolder());
        String folder = DebugLogWriter.getDebugLogFile().getParent();
        // the process's open files, as Linux lists them
        long open = 0;
        // Each entry of /proc/self/fd is a link to an open file; this listing exists on Linux
        // only.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(folder)) open++;
            } catch (java.io.IOException gone) {
                // closed while listed
            }
        }
        // Zero means that writing and zipping left nothing open in the folder.
        assertEquals(0, open);
    }
}
