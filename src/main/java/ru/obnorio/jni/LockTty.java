/*
 * Locks a terminal file descriptor through a native library call.
 */
package ru.obnorio.jni;

import java.io.FileDescriptor;

public final class LockTty {

    static {
        System.loadLibrary("native");
    }

    public static native void doLockTty(FileDescriptor file);
}
