/*
 * Keeps the single reader state of the app and turns every reply frame from the reader into
 * updates of the shared Config, DeviceState, LinkState and AccessState objects. configure builds a
 * ReaderLink over the given streams and starts its reader. From then on, onPacket decodes each
 * packet by command byte, writes a log line and sends a local broadcast that the screens listen
 * for. Real-time inventory is driven by replies: runLoopInventory sends one round, and the end
 * frame of that round calls endRound, which sends the next one while inventoryRunning stays set.
 */
package app.reader.state;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.serial.ErrorMessages;
import app.serial.OperationNames;
import app.serial.Packet;
import app.serial.SerialLink;
import app.state.AccessState;
import app.state.Config;
import app.state.DeviceState;
import app.state.LinkState;
import app.tag.TagRead;

import com.daltavel.uhf.UHFApplication;

import util.ByteUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The one reader state of the app: the serial link to the reader module and the buffers that its
 * replies fill. Every reply writes a log line and sends the broadcast the screens register for.
 */
public class AppState
{
    /**
     * Gets one TagRead per reply; this class only calls onTag, and always with forceSend false.
     */
    public interface TagListener
    {
        void onTag(TagRead tag, boolean forceSend);
        void clear();
    }

    /**
     * Status logged for a good reply; LogList shows type 0x10 without red, and the pages use 16 as
     * the default type.
     */
    private static final byte SUCCESS = 0x10;

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AppState instance = new AppState();

    private final Config config = new Config();
    private final DeviceState deviceState = new DeviceState();
    private final LinkState linkState = new LinkState();
    private final AccessState accessState = new AccessState();
    /**
     * Stays null until configure runs, so every caller checks it before sending.
     */
    private SerialLink link = null;

    private TagListener tagListener = null;
    /**
     * Receives the tag read results (0x81), while tagListener receives real-time inventory reads
     * (0x89).
     */
    private TagListener secondTagListener = null;

    /**
     * Real-time inventory runs while inventoryRunning is set; a round in flight holds back the next
     * one until its end arrives. 6B inventory runs while running is set.
     */
    private volatile boolean inventoryRunning = false, running = false;
    /**
     * Read and written only under this object's monitor, because the UI thread starts rounds and
     * onPacket ends them.
     */
    private boolean roundPending = false;
    /**
     * Cycles through DeviceState.antennas, one antenna per round.
     */
    private int antennaIndex = 0;
    /**
     * Holds the antenna last switched to successfully; -1 matches no antenna, so the first round
     * after configure always switches.
     */
    private byte workAntenna = -1;

    public static AppState getInstance() { return instance; }

    /**
     * Clears the round state under the lock so that a round left pending on an earlier link cannot
     * block the first round on the new one.
     */
    public void configure(InputStream in, OutputStream out)
    {
        synchronized (this)
        {
            roundPending = false;
            workAntenna = -1;
        }
        link = new ReaderLink(in, out);
        link.startReader();
    }

    public SerialLink getSerialLink() { return link; }
    public Config getConfig() { return config; }
    public DeviceState getDeviceState() { return deviceState; }
    public LinkState getLinkState() { return linkState; }
    public AccessState getAccessState() { return accessState; }

    public void setTagListener(TagListener listener) { tagListener = listener; }
    public void setSecondTagListener(TagListener listener) { secondTagListener = listener; }

    /**
     * Sends the next real-time inventory round (0x89, DeviceState.repeat rounds per tag) on the next
     * antenna of DeviceState.antennas, switching the work antenna (0x74) when it changes.
     */
    public synchronized void runLoopInventory()
    {
        // A round is sent only when inventory is on, no round is in flight, a link exists and at
        // least one antenna is listed.
        if (!inventoryRunning || roundPending || link == null || deviceState.antennas.isEmpty()) return;

        // Keeps the index in range even if the antenna list shrank; with two antennas the rounds
        // use index 0, 1, 0, 1 and so on.
        antennaIndex %= deviceState.antennas.size();
        byte antenna = deviceState.antennas.get(antennaIndex++);
        // workAntenna changes only when the switch returns 0, so a failed switch is tried again on
        // the next round.
        if (antenna != workAntenna && link.setWorkAntenna(config.readerId, antenna) == 0) workAntenna = antenna;

        // Only a send that returns 0 marks the round pending; otherwise nothing here sends another
        // round until runLoopInventory is called again.
        roundPending = link.realTimeInventory(config.readerId, deviceState.repeat) == 0;
    }

    public void clearInventoryTotal() { deviceState.total = 0; }
    public void setInventoryRunning(boolean running) { inventoryRunning = running; }

    public void setRunning(boolean running) { this.running = running; }
    public boolean isActive() { return running; }

    public void initialize()
    {
        deviceState.clearCollections();
        linkState.clearEntries();
        accessState.tagList.clear();
    }

    public void start()
    {
        if (link != null && !link.isReaderAlive()) link.startReader();
    }

    /**
     * Called for the end frame of a round; clearing the flag first lets runLoopInventory send the
     * next round at once.
     */
    private synchronized void endRound()
    {
        roundPending = false;
        runLoopInventory();
    }

    private static void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(UHFApplication.getInstance()).sendBroadcast(intent);
    }

    private static void writeLog(byte cmd, byte status)
    {
        UHFApplication.getInstance().writeLog(OperationNames.getOperateName(cmd) + ": "
                + ErrorMessages.getErrorMessage(status), status & 0xFF);
    }

    /**
     * Takes an end index and passes ByteUtils a length, so hex(d, 3, 5) gives the two bytes at 3
     * and 4.
     */
    private static String hex(byte[] data, int from, int to)
    {
        return ByteUtils.toHexString(data, from, to - from);
    }

    /**
     * Channel codes 0..6 are 865.00..868.00 MHz, 7..59 are 902.00..928.00 MHz, in 0.5 MHz steps.
     */
    private static String frequencyText(int code)
    {
        // Code 3 gives 865 + 1.5 = "866.50"; code 10 gives 902 + 3 × 0.5 = "903.50".
        return String.format("%.2f", code < 7 ? 865 + code * 0.5f : 902 + (code - 7) * 0.5f);
    }

    /**
     * One real-time inventory read [freq<<2|ant, PC 2, EPC, RSSI]: one record per EPC.
     */
    private void addRecord(byte[] data)
    {
        // A 12-byte EPC makes a 16-byte frame: the EPC is bytes 3 to 14 and the RSSI is byte 15.
        String epc = hex(data, 3, data.length - 1);
        DeviceState.Record record = null;
        for (DeviceState.Record r : deviceState.records)
            if (r.epc.equals(epc)) record = r;
        if (record == null)
        {
            record = new DeviceState.Record();
            // PC is set only when the record is created; later reads of the same EPC keep the
            // first PC.
            record.pc = hex(data, 1, 3);
            record.epc = epc;
            deviceState.records.add(record);
        }
        record.times++;
        record.rssi = String.valueOf(data[data.length - 1] & 0xFF);
        // For a first byte of 0x29 (41), the antenna is 41 & 3 = 1 and the channel code is 41 >> 2
        // = 10.
        record.antenna = (byte) (data[0] & 0x03);
        record.frequency = frequencyText((data[0] & 0xFF) >> 2);

        if (tagListener != null) tagListener.onTag(new TagRead(record), false);
    }

    /**
     * One read result [tag count 2, data len, PC 2 + EPC + CRC 2 + read data, read len, ant, read
     * count]: one entry per EPC.
     */
    private void addAccess(byte[] data)
    {
        // Example: with data length 20 and read length 4, epcEnd is 3 + 20 − 4 − 2 = 17, so the
        // EPC is bytes 5 to 16, the CRC is bytes 17 and 18, the read data is bytes 19 to 22, and
        // read length, antenna and read count sit at 23, 24 and 25.
        int dataLen = data[2] & 0xFF, readLen = data[3 + dataLen] & 0xFF;
        int epcEnd = 3 + dataLen - readLen - 2;
        String epc = hex(data, 5, epcEnd);
        AccessState.Access access = null;
        for (AccessState.Access a : accessState.tagList)
            if (a.epc.equals(epc)) access = a;
        if (access == null)
        {
            access = new AccessState.Access();
            access.epc = epc;
            accessState.tagList.add(access);
        }
        // PC, CRC and data are overwritten on every reply, so they always show the latest read of
        // that EPC.
        access.pc = hex(data, 3, 5);
        access.crc = hex(data, epcEnd, epcEnd + 2);
        access.data = hex(data, epcEnd + 2, 3 + dataLen);
        access.dataLength = readLen;
        access.antenna = data[4 + dataLen];
        // Adds the read count that the reply carries, rather than one per reply.
        access.times += data[5 + dataLen] & 0xFF;

        if (secondTagListener != null) secondTagListener.onTag(new TagRead(access), false);
    }

    /**
     * One 6B inventory read [ant, UID 8]: one entry per UID.
     */
    private void addEntry(byte[] data)
    {
        // The UID is the eight bytes after the antenna byte; the caller passes only 9-byte frames.
        String uid = hex(data, 1, 9);
        LinkState.Entry entry = null;
        for (LinkState.Entry e : linkState.entries)
            if (e.uid.equals(uid)) entry = e;
        if (entry == null)
        {
            entry = new LinkState.Entry();
            entry.uid = uid;
            linkState.entries.add(entry);
        }
        entry.antenna = data[0];
        entry.times++;
    }

    private class ReaderLink extends SerialLink
    {
        ReaderLink(InputStream in, OutputStream out)
        {
            super(in, out);
        }

        /**
         * A single-byte reply to a command that answers with more data is its error status.
         */
        @Override
        public void onPacket(Packet packet)
        {
            byte cmd = packet.getCommand();
            byte[] data = packet.getData();
            // The raw frame is broadcast for every packet, even those without data, before any
            // decoding.
            broadcast(new Intent("com.reader.helper.writeData").putExtra("log", hex(packet.getFrame(), 0, packet.getFrame().length)));
            // A packet without data is neither logged nor refreshed.
            if (data == null) return;

            // Stays SUCCESS unless a case finds a status-only reply.
            byte status = SUCCESS;
            switch (cmd)
            {
                case 0x77:
                    // Keeps the whole data array, as many bytes as the reader sent.
                    config.outputPower = data;
                    break;
                case 0x6A:
                    config.profileCode = data[0];
                    break;
                case 0x7E:
                    config.returnLossFreq = data[0];
                    break;
                case (byte) 0x8E:
                    config.monzaMode = data[0];
                    // This reply also gets its own broadcast with the mode byte, on top of the
                    // readerSetting broadcast below.
                    broadcast(new Intent("com.reader.helper.refresh.impinjFastTid").putExtra("status", data[0]));
                    break;
                case 0x79:
                    if (data.length == 3)
                    {
                        config.region = data[0];
                        config.freqStart = data[1];
                        config.freqEnd = data[2];
                    }
                    else if (data.length == 6)
                    {
                        config.region = data[0];
                        config.customFreqInterval = data[1];
                        config.customFreqCount = data[2];
                        // The three bytes form a big-endian 24-bit value: 0x0D, 0xBB, 0xA0 give
                        // 851968 + 47872 + 160 = 900000; the & 0xFF masks stop negative bytes from
                        // spreading their sign bits.
                        config.customFreqStart = (data[3] & 0xFF) << 16 | (data[4] & 0xFF) << 8 | data[5] & 0xFF;
                    }
                    else status = data[0];
                    break;
                case 0x7B:
                    if (data.length == 2)
                    {
                        config.temperatureSign = data[0];
                        config.temperature = data[1];
                    }
                    else status = data[0];
                    break;
                case (byte) 0x89:
                    // per tag [freq<<2|ant, PC 2, EPC, RSSI]; the round ends with [ant, rate 2, total 4]
                    if (data.length == 1 || data.length == 7)
                    {
                        // ByteBuffer reads big-endian by default, so bytes 3 to 6 are the round's
                        // total, with byte 3 as the most significant.
                        if (data.length == 7) deviceState.total += ByteBuffer.wrap(data, 3, 4).getInt();
                        writeLog(cmd, data.length == 1 ? data[0] : SUCCESS);
                        // Both the error reply and the end frame end the round, so an error still
                        // lets the loop go on.
                        endRound();
                    }
                    else addRecord(data);
                    broadcast(new Intent("com.reader.helper.refresh.inventoryReal"));
                    // Returns early, so per-tag frames skip the readerSetting broadcast and the
                    // log is written only once per round.
                    return;
                case (byte) 0x81:
                    // A longer reply is a tag result; a single byte is only the error status.
                    if (data.length > 1) addAccess(data);
                    writeLog(cmd, data.length > 1 ? SUCCESS : data[0]);
                    broadcast(new Intent("com.reader.helper.refresh.operateTag"));
                    return;
                case (byte) 0xB0:
                    // per tag [ant, UID 8]; the round ends with [ant, count]
                    if (data.length == 9)
                    {
                        addEntry(data);
                        // Each tag frame is broadcast with cmd 0xB0, while the end of the round is
                        // broadcast with cmd 0x00 so receivers can tell the two apart.
                        broadcast(new Intent("com.reader.helper.refresh.ISO180006B").putExtra("cmd", cmd));
                        return;
                    }
                    writeLog(cmd, data.length == 1 ? data[0] : SUCCESS);
                    broadcast(new Intent("com.reader.helper.refresh.ISO180006B").putExtra("cmd", (byte) 0x00));
                    return;
                case (byte) 0xB1:
                    // Skips the leading antenna byte; after an error the last read data is kept.
                    if (data.length > 1) linkState.readData = hex(data, 1, data.length);
                    writeLog(cmd, data.length > 1 ? SUCCESS : data[0]);
                    broadcast(new Intent("com.reader.helper.refresh.ISO180006B").putExtra("cmd", cmd));
                    return;
                default:
                    // Any other command is taken as a status-only reply whose first byte is the
                    // result.
                    status = data[0];
                    break;
            }
            // Setting replies share this log line and the readerSetting broadcast, with the
            // command byte added so a page can pick its own reply.
            writeLog(cmd, status);
            broadcast(new Intent("com.reader.helper.refresh.readerSetting").putExtra("cmd", cmd));
        }

        @Override
        public void onByte(byte code) { }

        @Override
        public void onReady() { }

        @Override
        public void onError() { }
    }
}
