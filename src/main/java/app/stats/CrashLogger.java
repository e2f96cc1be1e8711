/*
 * Writes uncaught exceptions to a fixed file in external storage. The constructor picks the file
 * and the date format once. uncaughtException then writes a timestamp, the stack trace and a "---"
 * separator when a thread dies.
 */
package app.stats;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CrashLogger implements Thread.UncaughtExceptionHandler {

    private File logFile = null;
    private DateFormat dateFormat;

    public CrashLogger() {
        File storageDir = Environment.getExternalStorageDirectory();
        if ( ! storageDir.exists()) storageDir.mkdirs();
        File logFile = new File(storageDir, "otl.uhf.stacktrace");
        // File.canWrite is false for a file that does not exist, so logging is on only when the
        // file is already there and writable; otherwise logFile stays null and crashes are not
        // recorded.
        if (logFile.canWrite()) {
            this.logFile = logFile;
            dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (logFile == null) return;
        Date now = Calendar.getInstance().getTime();
        try (
                PrintWriter writer = new PrintWriter(logFile);
        ) {
            writer.println(dateFormat.format( now ));
            e.printStackTrace(writer);
            writer.println("---");
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }

}
