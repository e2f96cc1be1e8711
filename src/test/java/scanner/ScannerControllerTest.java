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
