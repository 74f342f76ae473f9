/*
 * Checks LogWriter.writeLog against Robolectric's shadowed external storage. While storage reports
 * removed, the call still returns true but creates no file. Once storage is mounted, two calls
 * append two lines to ylapp/yl_logs.txt, each prefixed with a yyyy/MM/dd HH:mm:ss stamp and ended
 * with CRLF. The regex must match the whole file, so any extra or reordered line fails.
 */
package com.yl.ylapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {

    @Test
    public void appendsTimestampedLinesOnlyToMountedStorage() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "ylapp/yl_logs.txt");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(LogWriter.writeLog("lost"));
        assertFalse(log.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(LogWriter.writeLog("one"));
        assertTrue(LogWriter.writeLog("two"));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.matches("(\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d: one\r\n)"
                + "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d: two\r\n"));
    }
}
