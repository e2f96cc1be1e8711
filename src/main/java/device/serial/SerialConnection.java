/*
 * Opens a serial device through NativeSerialPort and hands its streams to the SerialManager
 * singleton, which reads them with a new FrameReceiver and FrameDispatcher. open calls close
 * first, and close releases the manager, which also clears the singleton, so reopening through the
 * same connection builds a fresh manager.
 */
package device.serial;

import core.serial.Connection;

import ru.obnorio.jni.NativeSerialPort;

import java.io.File;
import java.net.Socket;

public class SerialConnection implements Connection
{
    private NativeSerialPort port = null;
    private SerialManager manager;
    private Socket socket;

    @Override
    public boolean isConnected() {
        return manager != null ? manager.isOpen() : false;
    }

    @Override
    public boolean open(String serialPort, int baud) {
        close();
        try {
            manager = SerialManager.getInstance();

            File device = new File(serialPort);
            port = new NativeSerialPort(device, baud, 0);
            if (port == null)
                return false;

            manager.start(port.getInputStream(), port.getOutputStream(), new FrameReceiver(),
                    new FrameDispatcher());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void close()
    {
        // Errors while closing are swallowed and the fields are nulled regardless, so isConnected
        // then returns false.
        try
        {
            if (manager != null)
                manager.release();
            if (socket != null)
                socket.close();
            if (port != null)
                port.close();
        }
        catch (Exception ex)
        {
        }
        socket = null;
        port = null;
        manager = null;
    }
}
