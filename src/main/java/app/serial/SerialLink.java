/*
 * Builds command frames from a one-byte address, a command code and optional data, writes them to
 * one shared output stream, and reads reply frames from the input on a background thread. Each
 * public send method lays out its arguments in a byte array and passes it through sendWithData or
 * sendSimple to writeBytes, which serialises writes on the output stream. Subclasses get results
 * through abstract callbacks: onPacket for each frame whose checksum matches, onByte for values
 * passed to two setters, and onError for write and read failures. startReader must be called
 * before any replies reach onPacket.
 */
package app.serial;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Frames outgoing commands and reads incoming frames on a background thread, which startReader
 * starts once the link is built. Each send returns 0 on success and -1 when the write fails.
 */
public abstract class SerialLink
{
    /**
     * Wrapped in a DataInputStream so the reader can use readFully, which blocks until the
     * requested byte count arrives or the stream ends.
     */
    private final DataInputStream input;
    /**
     * Also the lock in writeBytes, so frames sent from different threads are written whole rather
     * than interleaved.
     */
    private final OutputStream output;
    /**
     * Null until startReader runs, which isReaderAlive relies on.
     */
    private ReaderThread thread = null;


    /**
     * Called on the reader thread, not on the caller's thread, for each frame whose checksum
     * matches.
     */
    public abstract void onPacket(Packet packet);
    public abstract void onByte(byte code);
    public abstract void onReady();
    /**
     * Called from writeBytes on an IOException, and from the reader thread when a read fails,
     * which also ends that thread.
     */
    public abstract void onError();


    public SerialLink(InputStream i, OutputStream o)
    {
        input = new DataInputStream(i);
        output = o;
    }


    /**
     * Returns 0 when the write completes. An IOException calls onError and returns -1, while a
     * RuntimeException returns -1 without calling onError.
     */
    private int writeBytes(byte[] data)
    {
        try	{ synchronized(output) { output.write(data); } }
        catch (IOException e) { onError(); return -1; }
        catch (RuntimeException e) { return -1; }

        return 0;
    }

    /**
     * Frames a command that carries no data bytes.
     */
    private int sendSimple(byte address, byte command)
    {
        return writeBytes(new Packet(address, command).getFrame());
    }

    private int sendWithData(byte address, byte command, byte[] data)
    {
        return writeBytes(new Packet(address, command, data).getFrame());
    }




    /**
     * Sends v1 followed by v2 under command 0xB3, and sendTagged builds the same layout under
     * 0xB4. For a 3-byte v1 the data is those 3 bytes then v2, 4 bytes in all.
     */
    public final int sendAppended(byte address, byte[] v1, byte v2)
    {
        byte[] data = new byte[v1.length + 1];

        System.arraycopy(v1, 0, data, 0, v1.length);
        data[data.length - 1] = v2;

        return sendWithData(address, (byte) 0xB3, data);
    }

    public final int sendTagged(byte address, byte[] v1, byte v2)
    {
        byte[] data = new byte[v1.length + 1];

        System.arraycopy(v1, 0, data, 0, v1.length);
        data[data.length - 1] = v2;

        return sendWithData(address, (byte) 0xB4, data);
    }

    /**
     * Data is uid, then start, then length, so it is always uid.length + 2 bytes.
     */
    public final int readTag6B(byte address, byte[] uid, byte start, byte length)
    {
        byte[] data = new byte[uid.length + 2];

        System.arraycopy(uid, 0, data, 0, uid.length);
        data[data.length - 2] = start;
        data[data.length - 1] = length;

        return sendWithData(address, (byte) 0xB1, data);
    }


    /**
     * v2, v3 and v4 sit at fixed indexes 4 to 6, so v1 must be at most 4 bytes, and a shorter one
     * leaves zero bytes before v2. v5 starts at index 7.
     */
    public final int sendDated(byte address, byte[] v1, byte v2, byte v3, byte v4, byte[] v5)
    {
        byte[] data = new byte[v5.length + 7];

        System.arraycopy(v1, 0, data, 0, v1.length);
        data[4] = v2;
        data[5] = v3;
        data[6] = v4;

        System.arraycopy(v5, 0, data, 7, v5.length);

        return sendWithData(address, (byte) 0x82, data);
    }

    /**
     * Data is always 4 bytes. v is copied from the start and a shorter v is zero-padded, while a v
     * longer than 4 makes arraycopy throw.
     */
    public final int sendFourBytes(byte address, byte[] v)
    {
        byte[] data = new byte[4];
        System.arraycopy(v, 0, data, 0, v.length);

        return sendWithData(address, (byte) 0x84, data);
    }

    /**
     * Same 4-byte prefix rule as sendFourBytes, with v1 and v2 at indexes 4 and 5.
     */
    public final int sendSixBytes(byte address, byte[] v, byte v1, byte v2)
    {
        byte[] data = new byte[6];
        System.arraycopy(v, 0, data, 0, v.length);
        data[4] = v1;
        data[5] = v2;

        return sendWithData(address, (byte) 0x83, data);
    }

    /**
     * Data is v1, v2, v3, then v4, with v2 placed right after however many bytes v1 has. For a
     * 2-byte v1 and a 3-byte v4 the data is 7 bytes, with v2 at index 2 and v3 at index 3.
     */
    public final int sendExtended(byte address, byte[] v1, byte v2, byte v3, byte[] v4)
    {
        byte[] data = new byte[v1.length + 2 + v4.length];

        System.arraycopy(v1, 0, data, 0, v1.length);
        data[v1.length]     = v2;
        data[v1.length + 1] = v3;

        System.arraycopy(v4, 0, data, v1.length + 2, v4.length);

        return sendWithData(address, (byte) 0xB2, data);
    }


    public final int readTag(byte address, byte bank, byte start, byte count, byte[] password)
    {
        byte[] data;

        // The password is used only when it has at least 4 bytes. All of it is then copied into
        // the 4 slots after bank, start and count, so it must be exactly 4 bytes long. Anything
        // shorter sends just the three bytes.
        if (password != null && password.length >= 4) data = new byte[3 + 4];
        else { data = new byte[3]; password = null; }

        data[0] = bank;
        data[1] = start;
        data[2] = count;

        if (password != null)
            System.arraycopy(password, 0, data, 3, password.length);

        return sendWithData(address, (byte) 0x81, data);
    }


    /**
     * Sends the ten bytes in argument order.
     */
    public final int sendTen(byte address, byte v1, byte v2, byte v3, byte v4, byte v5, byte v6,  byte v7, byte v8, byte v9, byte v10)
    {
        return sendWithData(address, (byte) 0x8A, new byte[] {v1,v2,v3,v4,v5,v6,v7,v8,v9,v10});
    }

    public final int sendLimit(byte address, byte value)
    {
        return sendWithData(address, (byte) 0x80, new byte[] { value });
    }

    /**
     * onByte sees the power before the write, so it runs even if the send fails.
     */
    public final int setOutputPower(byte address, byte power)
    {
        onByte(power);

        return sendWithData(address, (byte) 0x76, new byte[] { power });
    }

    public final int realTimeInventory(byte address, byte repeat)
    {
        return sendWithData(address, (byte) 0x89, new byte[] { repeat });
    }

    /**
     * The array size comes from len read as unsigned, not from payload.length, so payload must be
     * no longer than len, and a shorter payload leaves trailing zeros. For len = (byte) 0xC8 the
     * data is 202 bytes. sendEnable uses the same command 0x85.
     */
    public final int sendPayload(byte address, byte len, byte[] payload)
    {
        byte[] data = new byte[2 + (int) (len & 0xFF)];

        data[0] = 0;
        data[1] = len;

        System.arraycopy(payload, 0, data, 2, payload.length);

        return sendWithData(address, (byte) 0x85, data);
    }

    public final int sendRgb(byte address, byte red, byte blue, byte green)
    {
        return sendWithData(address, (byte) 0x8B, new byte[] { red, blue, green });
    }

    public final int sendTarget(byte address, byte target)
    {
        // As in setOutputPower, onByte sees target before the write, whatever the send returns.
        onByte(target);

        return sendWithData(address, (byte) 0x66, new byte[] { target });
    }

    public final int measureReturnLoss(byte address, byte frequency)
    {
        return sendWithData(address, (byte) 0x7E, new byte[] { frequency });
    }

    public final int setProfile(byte address, byte profile)
    {
        return sendWithData(address, (byte) 0x69, new byte[] { profile });
    }

    public final int setWorkAntenna(byte address, byte antenna)
    {
        return sendWithData(address, (byte) 0x74, new byte[] { antenna });
    }

    /**
     * Command 0x98 is also used by sendSchedule and sendPin. Only the data differs, here a single
     * 0x20.
     */
    public final int sendSpace(byte address)
    {
        return sendWithData(address, (byte) 0x98, new byte[] { 0x20 });
    }

    public final int sendOption(byte address, byte option)
    {
        return sendWithData(address, (byte) 0x62, new byte[] { option });
    }

    public final int sendMode(byte address, byte mode)
    {
        return sendWithData(address, (byte) 0x7A, new byte[] { mode });
    }

    public final int sendChannel(byte address, byte channel)
    {
        return sendWithData(address, (byte) 0x73, new byte[] { channel });
    }

    public final int sendPair(byte address, byte p1, byte p2)
    {
        return sendWithData(address, (byte) 0x61, new byte[] { p1, p2 });
    }

    public final int sendEnable(byte address)
    {
        return sendWithData(address, (byte) 0x85, new byte[] { 0x01 });
    }

    /**
     * Data is h, m, s, d, m2, y, then t, then one trailing zero. For a 2-byte t the array is 9
     * bytes: t fills indexes 6 and 7 and index 8 is the zero.
     */
    public final int sendSchedule(byte address, byte h, byte m, byte s, byte d, byte m2, byte y, byte[] t)
    {
        byte[] data = new byte[7 + t.length];

        data[0] = h;
        data[1] = m;
        data[2] = s;

        data[3] = d;
        data[4] = m2;
        data[5] = y;

        System.arraycopy(t, 0, data, 6, t.length);

        // The zero lands just past t, and for an empty t it is index 6.
        data[data.length - 1] = 0;

        return sendWithData(address, (byte) 0x98, data);
    }

    public final int sendPin(byte address, byte pin)
    {
        return sendWithData(address, (byte) 0x98, new byte[] { pin });
    }

    /**
     * Shares command 0x78 with setCustomFrequencyRegion. The two differ only in their data: 3
     * bytes here, 6 there.
     */
    public final int setFrequencyRegion(byte address, byte region, byte start, byte end)
    {
        return sendWithData(address, (byte) 0x78, new byte[] { region, start, end });
    }

    public final int sendBlock(byte address, byte[] data)
    {
        return sendWithData(address, (byte) 0x67, data);
    }

    public final int sendMonzaSetting(byte address, boolean on, boolean save)
    {
        // save picks the command and on picks the data byte, independently of each other.
        byte cmd = save ? (byte) 0x8D : (byte) 0x8C;

        return sendWithData(address, cmd, new byte[] { (byte) (on ? 0x8D : 0x00) });
    }

    public final int setCustomFrequencyRegion(byte address, byte interval, byte count, int startFreq)
    {
        // data[0] holds 4, followed by interval, count and the low three bytes of startFreq.
        byte len = 4;
        // Six bytes: the length byte, interval, count and three frequency bytes.
        byte[] data = new byte[1 + len + 1];

        byte[] start = IntBytes.toBytes(startFreq, ByteOrder.LITTLE_ENDIAN);

        data[0] = len;
        data[1] = interval;
        data[2] = count;

        // In a little-endian array index 0 is the lowest byte, so the bytes go out highest first
        // and the top byte is dropped. For example, startFreq = 0x00012345 sends 01 23 45.
        data[3] = start[2];
        data[4] = start[1];
        data[5] = start[0];

        return sendWithData(address, (byte) 0x78, data);
    }

    /**
     * These send only the address and a command code, with no data.
     */
    public final int query60(byte address) { return sendSimple(address, (byte) 0x60); }
    public final int query70(byte address) { return sendSimple(address, (byte) 0x70); }
    public final int query86(byte address) { return sendSimple(address, (byte) 0x86); }
    public final int query63(byte address) { return sendSimple(address, (byte) 0x63); }
    public final int query72(byte address) { return sendSimple(address, (byte) 0x72); }
    public final int getFrequencyRegion(byte address) { return sendSimple(address, (byte) 0x79); }
    public final int queryMonzaSetting(byte address) { return sendSimple(address, (byte) 0x8E); }
    public final int getOutputPower(byte address) { return sendSimple(address, (byte) 0x77); }
    public final int query68(byte address) { return sendSimple(address, (byte) 0x68); }
    public final int getReaderTemperature(byte address) { return sendSimple(address, (byte) 0x7B); }
    public final int queryProfile(byte address) { return sendSimple(address, (byte) 0x6A); }
    public final int query75(byte address) { return sendSimple(address, (byte) 0x75); }
    public final int inventory6B(byte address) { return sendSimple(address, (byte) 0xB0); }


    /**
     * Writes data as given, without building a Packet around it.
     */
    public final int sendRaw(byte[] data)
    {
        return writeBytes(data);
    }

    /**
     * Each call creates and starts a new ReaderThread and replaces the reference that
     * isReaderAlive checks.
     */
    public void startReader()
    {
        thread = new ReaderThread();
        thread.start();
    }

    /**
     * False before startReader and after the reader loop has ended on an error.
     */
    public boolean isReaderAlive()
    {
        return thread != null && thread.isAlive();
    }





    private class ReaderThread extends Thread
    {
        /**
         * Set false only in the catch block, so the loop runs until the first read fails.
         */
        private boolean running = true;


        public ReaderThread()
        {
            running = true;
        }


        // Frame layout: header 0xA0, length byte, payload, checksum as last payload byte
        @Override
        public void run()
        {
            int len;
            byte header, length, csum, ccsum;
            // Reused for every frame. The length byte is at most 255, so a frame reaches at most
            // index 256, well inside 4096.
            byte[] buffer = new byte[4096];



            while (running)
            {
                try
                {
                    input.readFully(buffer, 0, 1);
                    header = buffer[0];

                    // A wrong first byte is logged and dropped, and the loop tries the next byte
                    // as a header, so the reader resynchronises one byte at a time.
                    if (header != (byte) 0xA0)
                    {
                        Log.w("ReaderBase", String.format("Invalid header: %02X", header));
                        continue;
                    }

                    input.readFully(buffer, 1, 1);

                    len = ((int) buffer[1] & 0xFF);

                    // A zero-length frame has no checksum byte. It is skipped and the next byte
                    // read is treated as a header.
                    if (len == 0)
                    {
                        Log.w("ReaderBase", "Zero message length");
                        continue;
                    }

                    // Reads len bytes from index 2 onward, and the last of them is the checksum.
                    // For len = 4 the bytes land at indexes 2 to 5 and csum is buffer[5].
                    input.readFully(buffer, 2, len);
                    csum = buffer[len + 1];

                    // Computed from index 0 over 1 + len bytes: header, length byte and payload up
                    // to but not including the checksum. For len = 4 that is indexes 0 to 4.
                    ccsum = Packet.calcChecksum(buffer, 0, 1 + len);


                    // 2 + len is the whole frame size, counting the header and length byte.
                    if (ccsum == csum) onPacket(new Packet(buffer, 2 + len));
                    else Log.w("ReaderBase", String.format("Invalid checksum - got: %02X, computed: %02X", csum, ccsum));
                }
                catch (Exception e)
                {
                    // Any exception, including the EOFException readFully throws at end of stream,
                    // calls onError once and stops the loop.
                    onError();
                    running = false;
                }
            }
        }
    }
}
