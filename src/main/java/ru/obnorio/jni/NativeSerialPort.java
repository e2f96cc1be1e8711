/*
 * Opens a serial device through the serial_port native library and exposes it as Java streams. The
 * constructor checks file access and gets a FileDescriptor from the native open with the baud rate
 * and flags. It then wraps that one descriptor in both an input and an output stream.
 */
package ru.obnorio.jni;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port opened raw at a baud rate by the library serial_port.
 */
public class NativeSerialPort {

    static {
        System.loadLibrary("serial_port");
    }

    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public NativeSerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // Refused before any native call when the device node isn't both readable and writable.
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("No access to " + device);
        }
        mFd = open(device.getAbsolutePath(), baudrate, flags);
        // A null descriptor from the native open means the port could not be opened.
        if (mFd == null) {
            throw new IOException("Cannot open " + device);
        }
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    private static native FileDescriptor open(String path, int baudrate, int flags);

    public native void close();
}
