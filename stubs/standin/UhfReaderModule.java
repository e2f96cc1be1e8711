/*
 * Stand-in for the handheld's UHF RFID reader module (0xA0 frame protocol). It reads command frames
 * from an InputStream and answers on an OutputStream from its own settings and the tags handed to
 * it; a set value is what a later get returns, a bad checksum or unknown command gets an error.
 */
package standin;

import app.serial.Packet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UhfReaderModule extends Thread
{
    private static final byte SUCCESS = 0x10, FAILED = 0x11, READ_ERROR = 0x32, NO_TAG = 0x36, INVALID = 0x41;

    private final DataInputStream input;
    private final OutputStream output;
    private final List<byte[][]> tags = new CopyOnWriteArrayList<>();
    private final List<byte[][]> tags6b = new CopyOnWriteArrayList<>();

    public byte power = 33, profile = (byte) 0xD1, fastTid = 0, antenna = 0;
    public byte temperatureSign = 1, temperature = 35, returnLoss = 12;
    /** [region, start, end] or [4, interval, count, start frequency 3 bytes] as 0x78 sets it */
    public byte[] region = { 2, 0, 6 };

    public UhfReaderModule(InputStream in, OutputStream out)
    {
        input = new DataInputStream(in);
        output = out;
        setDaemon(true);
    }

    /** A Gen2 tag, all in hex: its EPC, PC, TID (memory bank 2) and the RSSI it is read with. */
    public void addTag(String epc, String pc, int rssi, String tid)
    {
        tags.add(new byte[][] { bytes(epc), bytes(pc), { (byte) rssi }, bytes(tid) });
    }

    /** An ISO 18000-6B tag, in hex: its 8-byte UID and its memory. */
    public void add6BTag(String uid, String data)
    {
        tags6b.add(new byte[][] { bytes(uid), bytes(data) });
    }

    @Override
    public void run()
    {
        byte[] frame = new byte[257];
        try
        {
            while (true)
            {
                input.readFully(frame, 0, 1);
                if (frame[0] != (byte) 0xA0) continue;
                input.readFully(frame, 1, 1);
                int len = frame[1] & 0xFF;
                input.readFully(frame, 2, len);
                if (len < 3 || Packet.calcChecksum(frame, 0, len + 1) != frame[len + 1]) reply(frame[2], frame[3], FAILED);
                else answer(frame[2], frame[3], Arrays.copyOfRange(frame, 4, len + 1));
            }
        }
        catch (IOException e)
        {
            // the line is gone: the module is off
        }
    }

    private void reply(byte address, byte cmd, byte... data) throws IOException
    {
        output.write(new Packet(address, cmd, data).getFrame());
        output.flush();
    }

    private void answer(byte a, byte cmd, byte[] data) throws IOException
    {
        try
        {
            switch (cmd)
            {
                case 0x76: power = data[0]; break;
                case 0x77: reply(a, cmd, power); return;
                case 0x78: region = data; break;
                case 0x79: reply(a, cmd, region); return;
                case 0x69: profile = data[0]; break;
                case 0x6A: reply(a, cmd, profile); return;
                case (byte) 0x8C:
                case (byte) 0x8D: fastTid = data[0]; break;
                case (byte) 0x8E: reply(a, cmd, fastTid); return;
                case 0x74: antenna = data[0]; break;
                // Temperature and return loss are only these public fields, unchanged unless a
                // test sets them, whereas a real module measures them.
                case 0x7B: reply(a, cmd, temperatureSign, temperature); return;
                case 0x7E: reply(a, cmd, returnLoss); return;
                case (byte) 0x89: inventory(a, data[0]); return;
                case (byte) 0x81: readTags(a, data[0], data[1], data[2]); return;
                case (byte) 0xB0: inventory6B(a); return;
                case (byte) 0xB1: read6B(a, Arrays.copyOfRange(data, 0, 8), data[8], data[9]); return;
                default: reply(a, cmd, FAILED); return;
            }
            reply(a, cmd, SUCCESS);
        }
        catch (RuntimeException e)
        {
            reply(a, cmd, INVALID);
        }
    }

    /** Each tag is read repeat times (at least once) on the region's first channel; the round end counts the reads. */
    private void inventory(byte a, byte repeat) throws IOException
    {
        int reads = 0, channel = region[0] == 4 ? 0 : region[1];
        for (int r = 0; r < Math.max(1, repeat); r++)
        {
            for (byte[][] tag : tags)
            {
                reply(a, (byte) 0x89, ByteBuffer.allocate(4 + tag[0].length).put((byte) (channel << 2 | antenna & 0x03))
                        .put(tag[1]).put(tag[0]).put(tag[2]).array());
                reads++;
            }
        }
        reply(a, (byte) 0x89, ByteBuffer.allocate(7).put(antenna).putShort((short) reads).putInt(reads).array());
    }

    /** Reads count words from word of bank 2 (TID) of every tag. */
    private void readTags(byte a, byte bank, byte word, byte count) throws IOException
    {
        if (tags.isEmpty()) reply(a, (byte) 0x81, NO_TAG);
        for (byte[][] tag : tags)
        {
            byte[] memory = bank == 2 ? tag[3] : new byte[0];
            if (word * 2 + count * 2 > memory.length)
            {
                reply(a, (byte) 0x81, READ_ERROR);
                continue;
            }
            int dataLen = 2 + tag[0].length + 2 + count * 2;
            reply(a, (byte) 0x81, ByteBuffer.allocate(dataLen + 6).putShort((short) tags.size()).put((byte) dataLen)
                    .put(tag[1]).put(tag[0]).put(crc16(tag[1], tag[0])).put(memory, word * 2, count * 2)
                    .put((byte) (count * 2)).put(antenna).put((byte) 1).array());
        }
    }

    private void inventory6B(byte a) throws IOException
    {
        for (byte[][] tag : tags6b)
            reply(a, (byte) 0xB0, ByteBuffer.allocate(9).put(antenna).put(tag[0]).array());
        reply(a, (byte) 0xB0, antenna, (byte) tags6b.size());
    }

    private void read6B(byte a, byte[] uid, byte start, byte length) throws IOException
    {
        for (byte[][] tag : tags6b)
            if (Arrays.equals(tag[0], uid) && start + length <= tag[1].length)
            {
                reply(a, (byte) 0xB1, ByteBuffer.allocate(1 + length).put(antenna).put(tag[1], start, length).array());
                return;
            }
        reply(a, (byte) 0xB1, READ_ERROR);
    }

    /** The Gen2 CRC-16 (CCITT, preset 0xFFFF, inverted) over PC and EPC. */
    private static byte[] crc16(byte[] pc, byte[] epc)
    {
        int crc = 0xFFFF;
        for (byte b : ByteBuffer.allocate(pc.length + epc.length).put(pc).put(epc).array())
        {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
        }
        return new byte[] { (byte) (~crc >> 8), (byte) ~crc };
    }

    private static byte[] bytes(String hex)
    {
        hex = hex.replace(" ", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
