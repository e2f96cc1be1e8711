/*
 * Tests SerialPortConnector against the uhf.ports property, which maps device paths to port names.
 * With a PtyPair's app end listed as ttyS4 and a UhfReaderModule answering on the device end, the
 * first connector gets a port, powers the module and carries an output-power query round trip. A
 * second connector on the same, still open port gets none. The property is read when a connector
 * is built, so each test sets it first, and tearDown clears it and closes the pair.
 */
package com.daltavel.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.reader.state.AppState;
import app.ui.LanguageActivity;

import com.nativec.tools.ModuleManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import otl.uhf.R;
import standin.PtyPair;
import standin.UhfReaderModule;

/** The reader's port: opened raw and locked through the JNI libraries, on a pty pair. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortConnectorTest
{
    /**
     * The connector's context; its strings also give the expected logged errors.
     */
    private final LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
    private PtyPair pty;

    @After
    public void tearDown()
    {
        if (pty != null) pty.close();
        System.clearProperty("uhf.ports");
    }

    /**
     * Returns the newest message under the CONNECTRS232 tag, or null when nothing was logged, so a
     * test sees only the connector's last error.
     */
    private String loggedError()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CONNECTRS232");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void opensAndLocksTheReaderPort() throws Exception
    {
        pty = new PtyPair();
        // /dev/null is listed first under another name, so the connector has to pick the ttyS4
        // entry rather than the first one.
        System.setProperty("uhf.ports", "/dev/null=ttyS0 (serial);" + pty.app + "=ttyS4 (rk_serial)");
        new UhfReaderModule(new FileInputStream(pty.device), new FileOutputStream(pty.device)).start();

        SerialPortConnector connector = new SerialPortConnector(null, activity);
        assertNotNull(connector.getSerialPort());
        assertNull(loggedError());
        assertTrue(ModuleManager.a().isPowered());
        AppState app = AppState.getInstance();
        // Cleared first so that the wait below ends only on a fresh reply to this query.
        app.getConfig().outputPower = null;
        app.getSerialLink().getOutputPower(app.getConfig().readerId);
        // The reply is set from another thread, so this polls up to 100 times 20 ms, about 2 s,
        // before asserting.
        for (int i = 0; i < 100 && app.getConfig().outputPower == null; i++) Thread.sleep(20);
        // 33 is the output power the UhfReaderModule reports.
        assertArrayEquals(new byte[] { 33 }, app.getConfig().outputPower);

        // The first connector's port is still open, so this open fails on the lock and logs
        // error_tty_locked.
        SerialPortConnector second = new SerialPortConnector(null, activity);
        assertEquals(activity.getString(R.string.error_tty_locked), loggedError());
        assertNull(second.getSerialPort());
        connector.getSerialPort().close();
    }

    @Test
    public void missingPortIsReported()
    {
        System.setProperty("uhf.ports", "/dev/null=ttyS0 (serial)");
        // Only ttyS0 is listed, so no reader port is found and rs232_error is logged.
        assertNull(new SerialPortConnector(null, activity).getSerialPort());
        assertEquals(activity.getString(R.string.rs232_error), loggedError());
    }
}
