/*
 * Checks SerialLink's framing in both directions on a pipe and a byte buffer. A reply already
 * waiting is read only after startReader. setOutputPower writes one checksummed frame. Noise and a
 * bad checksum ahead of a good frame yield only that good frame.
 */
package app.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {

    /**
     * Queues parsed packets so the test can wait for them; the other callbacks are ignored.
     */
    static class Link extends SerialLink {
        final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<>();
        Link(PipedInputStream in, ByteArrayOutputStream out) { super(in, out); }
        @Override public void onPacket(Packet packet) { packets.add(packet); }
        @Override public void onByte(byte code) { }
        @Override public void onReady() { }
        @Override public void onError() { }
    }

    @Test
    public void commandIsFramedAndReplyReachesOnPacket() throws Exception {
        PipedOutputStream device = new PipedOutputStream();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Link link = new Link(new PipedInputStream(device), written);
        // the reply is there before the reader starts: only startReader, once the link is built, reads it
        byte[] reply = new Packet((byte) 0x01, (byte) 0x77, new byte[] { 25 }).getFrame();
        device.write(reply);
        device.flush();
        // No packet within 200 ms shows the constructor starts no reading.
        assertEquals(null, link.packets.poll(200, TimeUnit.MILLISECONDS));
        link.startReader();
        assertArrayEquals(new byte[] { 25 }, link.packets.poll(5, TimeUnit.SECONDS).getData());

        assertEquals(0, link.setOutputPower((byte) 0x01, (byte) 30));
        // The checksum is the negated byte sum: 160+4+1+118+30 = 313, and 313 mod 256 = 57, so the
        // byte is -57 (0xC7) and all six bytes sum to 0 mod 256.
        byte sum = (byte) -(0xA0 + 0x04 + 0x01 + 0x76 + 30);
        assertArrayEquals(new byte[] { (byte) 0xA0, 0x04, 0x01, 0x76, 30, sum }, written.toByteArray());

        // garbage before the header and a frame with a wrong checksum are skipped
        byte[] bad = reply.clone();
        // Raising the last byte breaks only the checksum.
        bad[bad.length - 1]++;
        device.write(new byte[] { 0x55 });
        device.write(bad);
        device.write(reply);
        device.flush();

        Packet packet = link.packets.poll(5, TimeUnit.SECONDS);
        assertEquals(0x77, packet.getCommand());
        assertArrayEquals(new byte[] { 25 }, packet.getData());
        // Nothing else arrives: neither the 0x55 nor the bad frame became a packet.
        assertEquals(null, link.packets.poll(200, TimeUnit.MILLISECONDS));
    }
}
