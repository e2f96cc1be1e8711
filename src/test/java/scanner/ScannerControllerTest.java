package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import device.serial.FrameDispatcher;
import device.serial.FrameReceiver;
import device.serial.SerialManager;
import device.serial.callback.PacketCallback;

import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PtyPair;
import standin.Scanner2D;

/** Barcodes of the stand-in 2D scanner, as STX text ETX frames on its serial port. */
@RunWith(RobolectricTestRunner.class)
public class ScannerControllerTest
{
    private final BlockingQueue<String> barcodes = new LinkedBlockingQueue<>();
    private final PacketCallback callback = new PacketCallback()
    {
        @Override
        public void receive(byte[] buffer)
        {
            barcodes.add(new String(buffer));
        }
    };

    @Test
    public void barcodeReachesCallbackOnlyIn2DMode() throws Exception
    {
        try (PtyPair pty = new PtyPair())
        {
            System.setProperty("uhf.ports", pty.app + "=" + ScannerController.PORT_NAME);
            ScannerController controller = ScannerController.getInstance(callback);
            Scanner2D scanner = new Scanner2D(new FileOutputStream(pty.device));
            assertTrue(controller.canScan());

            scanner.scan("IN UHF MODE");
            assertNull(barcodes.poll(500, TimeUnit.MILLISECONDS));

            assertTrue(controller.runScan());
            scanner.scan("4601234567890");
            assertEquals("4601234567890", barcodes.poll(5, TimeUnit.SECONDS));

            // a stray byte, a length-prefixed packet whose payload holds STX X ETX, then two frames
            byte[] packet = { 0x41, 0x02, 0x00, 0x00, 0x04, 0x00, 0x02, 'X', 0x03, (byte) 0xFF };
            for (int i = 3; i < 9; i++) packet[9] ^= packet[i];
            FileOutputStream device = new FileOutputStream(pty.device);
            device.write(packet);
            device.write("\u0002B1\u0003\u0002B2\u0003".getBytes());
            assertEquals("\u0002X\u0003", barcodes.poll(5, TimeUnit.SECONDS));
            assertEquals("B1", barcodes.poll(5, TimeUnit.SECONDS));
            assertEquals("B2", barcodes.poll(5, TimeUnit.SECONDS));
            assertNull(barcodes.poll(300, TimeUnit.MILLISECONDS));
            controller.finiScanner();
        }
        finally
        {
            System.clearProperty("uhf.ports");
        }
    }

    @Test
    public void twoFramesInOneReadGiveTwoBarcodes() throws Exception
    {
        SerialManager.getInstance().setDebugMode(false);
        FrameDispatcher dispatcher = new FrameDispatcher();
        dispatcher.setFrameListener(callback);
        new FrameReceiver().onReceive("\u0002ABC\u0003\u0002DEF\u0003".getBytes(), dispatcher);
        assertEquals("ABC", barcodes.poll());
        assertEquals("DEF", barcodes.poll());
        assertNull(barcodes.poll());
    }
}
