/*
 * One shared instance; d only stores the flag isPowered returns.
 */
package com.nativec.tools;

/**
 * Stand-in for the handheld's module power switch (part of the device's firmware SDK, not to be
 * had here). It keeps the power state that the app sets.
 */
public class ModuleManager {
    private static final ModuleManager instance = new ModuleManager();
    private volatile boolean powered = false;

    public static ModuleManager a() {
        return instance;
    }

    /** Powers the UHF module on or off. */
    public void d(boolean on) {
        powered = on;
    }

    public boolean isPowered() {
        return powered;
    }
}
