/*
 * Tests ErrorLogUtils and LogsTask against the Parse backend by reading back the ErrorLog objects
 * saved for this installation. waitForErrorLogs polls, since the saves may land after the call
 * returns. The first test checks that a log added while the send-debug-info preference is off is
 * not stored, and that a refused login is stored with its Parse code, message and device model.
 * The second writes a logcat file for LogsTask, checks the stored lines and then checks that no
 * logcat process is left running.
 */
package net.pelmera.usearch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import net.pelmera.usearch.ErrorLog;
import net.pelmera.usearch.UsearchApplication;
import net.pelmera.usearch.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ErrorLogUtilsTest {

    /** The ErrorLogs of this installation with the tag, oldest first, once there are count of them. */
    static List<ErrorLog> waitForErrorLogs(String tag, int count) throws Exception {
        List<ErrorLog> logs = null;
        // Up to 100 queries 300 ms apart, about 30 seconds; if fewer than count logs appear, the
        // last, shorter list is returned and the caller's assertions report it.
        for (int i = 0; i < 100; i++) {
            logs = ParseQuery.getQuery(ErrorLog.class)
                    .whereEqualTo("installationId", UsearchApplication.getInstallationId())
                    .whereEqualTo("errorTag", tag).orderByAscending("createdAt").find();
            if (logs.size() >= count) break;
            Thread.sleep(300);
        }
        return logs;
    }

    @Test
    public void refusedParseCallIsReportedWithItsCodeOnlyWhenDebugInfoIsOn() throws Exception {
        Context context = UsearchApplication.getContext();
        // A random tag keeps logs from earlier runs out of the query.
        String tag = "Test" + UUID.randomUUID();
        // commit() writes synchronously, so the preference is in place before addErrorLog runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SettingsActivity.PREF_KEY_SEND_DEBUG_INFO, false).commit();
        ErrorLogUtils.addErrorLog(tag, "off", new Exception("not sent"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SettingsActivity.PREF_KEY_SEND_DEBUG_INFO, true).commit();

        Exception refused = null;
        try {
            // The random user name matches no account, so the login is expected to fail with
            // OBJECT_NOT_FOUND.
            ParseUser.logIn("nobody-" + UUID.randomUUID(), "wrong");
        } catch (Exception ex) {
            refused = ex;
        }
        ErrorLogUtils.addErrorLog(tag, "ErrorLogUtilsTest.logIn()", refused);

        List<ErrorLog> logs = waitForErrorLogs(tag, 1);
        // Exactly one, because the log added while debug info was off must not have been stored.
        assertEquals(1, logs.size());
        ParseObject log = logs.get(0);
        assertEquals("ErrorLogUtilsTest.logIn()", log.getString("errorSource"));
        assertEquals(ParseException.OBJECT_NOT_FOUND, log.getInt("errorCode"));
        assertEquals(refused.getMessage(), log.getString("errorMessage"));
        assertEquals(android.os.Build.MODEL, log.getString("model"));
        assertEquals(context.getString(net.pelmera.usearch.R.string.parse_exception_object_not_found),
                ErrorLogUtils.getFriendlyMessage(context, ParseException.OBJECT_NOT_FOUND));
    }

    @Test
    public void logsTaskStoresEachLogLineInOrder() throws Exception {
        String[] lines = {"D/QuestionsFragment: one " + UUID.randomUUID(), "D/Storage: two", "D/ImageFetcher: three"};
        // The LOGCAT_FILE environment variable names the file written here; the test expects
        // LogsTask to store its first three lines, in order.
        File logcat = new File(System.getenv("LOGCAT_FILE"));
        try (FileWriter writer = new FileWriter(logcat)) {
            for (String line : lines) writer.write(line + "\n");
            // more than a pipe holds: a logcat run whose output nobody reads would wait forever
            for (int i = 0; i < 10000; i++) writer.write("D/Storage: more " + i + "\n");
        }

        LogsTask.getInstance().handleTask();

        List<ErrorLog> logs = waitForErrorLogs("LogsTask", 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(lines[i], logs.get(i).getString("errorMessage"));
        }
        LogsTask.getInstance().quit();

        Thread.sleep(2000);  // the task ends its current line
        // Every process descended from this one is checked by its command line, and a logcat
        // process still running after quit fails the test.
        assertFalse(ProcessHandle.current().descendants()
                .anyMatch(p -> p.info().commandLine().orElse("").contains("logcat")));
    }
}
