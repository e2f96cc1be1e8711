/*
 * A process-wide scanner link. The first getInstance finds the scanner's port and opens it at 9600
 * baud; only if that worked does it give the callback to SerialManager, and it then starts in the
 * UHF mode. runScan and stopScan switch SerialManager's debug flag. finiScanner closes the port
 * and forgets the instance, so the next getInstance builds a new one.
 */
package scanner;

import core.device.system.PortScanner;

import device.serial.SerialConnection;
import device.serial.SerialManager;
import device.serial.callback.PacketCallback;

import java.util.Arrays;

/**
 * The 2D scanner on its serial port, found through PortScanner. Its barcodes (STX text ETX) reach
 * the callback while the 2D mode runs; in the UHF mode the serial manager drops them.
 */
public class ScannerController
{
    public static final String PORT_NAME = "ttyS1 (rk_serial)";
    private static ScannerController instance = null;

    private final SerialConnection connection = new SerialConnection();

    private ScannerController(PacketCallback callback)
    {
        PortScanner ps = new PortScanner();
        // listExtraPorts and listPorts are used as parallel arrays: the port name's index picks
        // the device.
        int index = Arrays.asList(ps.listExtraPorts()).indexOf(PORT_NAME);
        if (index >= 0 && connection.open(ps.listPorts()[index], 9600))
            SerialManager.getInstance().setPacketListener(callback);
        stopScan();
    }

    public static synchronized ScannerController getInstance(PacketCallback callback)
    {
        // The callback counts only on the call that builds the instance; later calls get the
        // existing one and their callback is ignored.
        if (instance == null)
            instance = new ScannerController(callback);
        return instance;
    }

    public boolean canScan()
    {
        return connection.isConnected();
    }

    /** The 2D mode: received barcodes go to the callback. */
    public boolean runScan()
    {
        SerialManager.getInstance().setDebugMode(false);
        // The debug flag is cleared even when no port is open; the result tells whether scanning
        // can work.
        return canScan();
    }

    /** The UHF mode: received data is dropped. */
    public void stopScan()
    {
        SerialManager.getInstance().setDebugMode(true);
    }

    public void finiScanner()
    {
        // The class monitor is the one the static synchronized getInstance uses, so closing cannot
        // interleave with building.
        synchronized (ScannerController.class)
        {
            connection.close();
            instance = null;
        }
    }
}
