/*
 * Opens the serial port for the reader, locks its tty and hands its input and output streams to
 * the shared AppState before enabling the module through ModuleManager. All of the work happens in
 * the constructor. Every failure path logs a localized message and leaves the port field null.
 * Callers therefore call getSerialPort() afterwards and treat null as a failed connection.
 */
package com.daltavel.uhf;

import android.os.Bundle;
import android.util.Log;

import app.reader.state.AppState;
import app.ui.LanguageActivity;

import com.nativec.tools.ModuleManager;

import core.device.system.PortScanner;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;

import otl.uhf.R;

import ru.obnorio.jni.LockTty;
import ru.obnorio.jni.NativeSerialPort;

public class SerialPortConnector {
    /**
     * Stays null unless the port is opened, locked and configured. The busy and lock-failure path
     * resets it to null after closing the port.
     */
    private NativeSerialPort serialPort = null;

    /**
     * Both exception types exist only to carry failures from the nested lock block out to the
     * shared catch that closes the port.
     */
    private static class DeviceBusyException extends Exception { public DeviceBusyException(Throwable cause) { super(cause); } }
    private static class SerialPortException extends Exception { public SerialPortException(Throwable cause) { super(cause); } }

    public SerialPortConnector(Bundle savedInstanceState, LanguageActivity activity) {
        String errString = null;

        String[] ports;
        ArrayList<String> extraPorts = new ArrayList<>(1);
        try {
            PortScanner ps = new PortScanner();
            ports = ps.listPorts();

            String[] extra = ps.listExtraPorts();
            if(extra != null) Collections.addAll(extraPorts, extra);
        } catch(RuntimeException e) {
            // Returning here happens before any port is opened, so the field is still null.
            errString = activity.getApplication().getResources().getString(R.string.rs232_error) + " (Serial Port)";
            Log.e("CONNECTRS232", errString);
            return;
        }
        int portIndex = -1;
        // The index stays -1 when the extra list lacks this entry, which leads to the else branch
        // below.
        if(extraPorts.indexOf("ttyS4 (rk_serial)") >= 0) portIndex = extraPorts.indexOf("ttyS4 (rk_serial)");
        if (portIndex >= 0) {
            try {
                // Opens the port at 115200 baud with flags 0.
                this.serialPort = new NativeSerialPort(new File(ports[portIndex]), 115200, 0);

                try {
                    // Lock the tty through the port's native file descriptor
                    Field f = serialPort.getClass().getDeclaredField("mFd");
                    // setAccessible lets the field be read even if it is not public.
                    f.setAccessible(true);
                    FileDescriptor fd = (FileDescriptor) f.get(serialPort);

                    // When the descriptor is invalid, locking is skipped and the connection
                    // continues unlocked.
                    if (fd.valid()) {
                        try { LockTty.doLockTty(fd); } catch (Exception e) { throw new SerialPortException(e); }
                    }
                } catch(SerialPortException e) {
                    // Rethrown here so the generic catch below does not swallow a lock failure.
                    throw e;
                } catch(Exception e) {
                    // Only a busy-device message aborts the connection. Any other reflection error
                    // is printed and setup continues without the lock.
                    if("Device or resource busy".equals(e.getMessage())) throw new DeviceBusyException(e);
                    e.printStackTrace();
                }

                try {
                    // If this fails, the port is closed and the method returns before the
                    // ModuleManager call.
                    AppState.getInstance().configure(serialPort.getInputStream(), serialPort.getOutputStream());
                } catch(Exception e) {
                    e.printStackTrace();
                    serialPort.close();
                    serialPort = null;
                    return;
                }
                // Reached only after the streams were handed to AppState.
                ModuleManager.a().d(true);
            } catch(DeviceBusyException | SerialPortException e) {
                // Busy devices and lock failures share one message; the port opened here is closed.
                serialPort.close();
                serialPort = null;
                errString = activity.getApplication().getResources().getString(R.string.error_tty_locked);
                Log.e("CONNECTRS232", errString);
            } catch(SecurityException e) {
                errString = activity.getApplication().getResources().getString(R.string.error_security);
                Log.e("CONNECTRS232", errString);
            } catch(IOException e) {
                errString = activity.getApplication().getResources().getString(R.string.error_unknown);
                Log.e("CONNECTRS232", errString);
            } catch(InvalidParameterException e) {
                errString = activity.getApplication().getResources().getString(R.string.error_configuration);
                Log.e("CONNECTRS232", errString);
            }
        } else {
            // No matching port was found, so nothing was opened and the field stays null.
            errString = activity.getApplication().getResources().getString(R.string.rs232_error);
            Log.e("CONNECTRS232", errString);
        }
    }

    public NativeSerialPort getSerialPort() {
        return this.serialPort;
    }
}
