/*
 * Drives the AppState singleton against a UhfReaderModule thread over two piped stream pairs. It
 * checks what each command leaves in Config, DeviceState, AccessState, LinkState and the local
 * broadcasts. connect seeds the module with two 6C tags and one 6B tag, configures and initializes
 * AppState, and records every matching broadcast and every reported tag. await and last then run
 * the main looper until the expected broadcasts or state appear.
 */
package app.reader.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.serial.SerialLink;
import app.state.AccessState;
import app.state.Config;
import app.state.DeviceState;
import app.tag.TagRead;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import otl.uhf.R;
import standin.UhfReaderModule;

/**
 * The reader core against the stand-in module on piped streams, as SerialPortConnector joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest
{
    /**
     * Tests expect EPC1's tag, added to the module first, at index 0 of each list.
     */
    private static final String EPC1 = "E2 00 00 17 22 0A 01 23 45 67 89 AB", EPC2 = "30 08 33 B2 DD D9 01 40 00 00 00 01";
    private static final String TID1 = "E2 80 11 60 20 00 50 A5 C8 FB 0A 63";

    private final AppState app = AppState.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> intents = new ArrayList<>();
    private final List<TagRead> tags = new ArrayList<>();
    private SerialLink link;
    private Config config;

    @Before
    public void connect() throws Exception
    {
        // Pipes with 4096-byte buffers, one for each direction.
        PipedInputStream toApp = new PipedInputStream(4096), toModule = new PipedInputStream(4096);
        // a pipe wakes its reader at once only on flush, which a serial port's stream needs not
        OutputStream appOut = new PipedOutputStream(toModule)
        {
            @Override
            public void write(byte[] b) throws IOException
            {
                super.write(b, 0, b.length);
                flush();
            }
        };
        // The module reads what the app writes to toModule and answers into toApp, which AppState
        // reads.
        UhfReaderModule module = new UhfReaderModule(toModule, new PipedOutputStream(toApp));
        module.addTag(EPC1, "3000", 60, TID1);
        module.addTag(EPC2, "3000", 70, "E2 80 11 60 20 00 50 A5 C8 FB 0A 64");
        module.add6BTag("E0 04 01 00 12 34 56 78", "00 11 22 33 44 55 66 77");
        module.start();
        app.configure(toApp, appOut);
        app.initialize();
        link = app.getSerialLink();
        config = app.getConfig();

        // Keeps every received broadcast in arrival order; last picks among them by action.
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent) { intents.add(intent); }
        };
        IntentFilter filter = new IntentFilter("com.reader.helper.writeLog");
        filter.addAction("com.reader.helper.refresh.readerSetting");
        filter.addAction("com.reader.helper.refresh.ISO180006B");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The same listener takes both tag callbacks, so tags gathers every reported tag; clear is
        // ignored.
        AppState.TagListener listener = new AppState.TagListener()
        {
            @Override
            public void onTag(TagRead tag, boolean forceSend) { tags.add(tag); }

            @Override
            public void clear() { }
        };
        app.setTagListener(listener);
        app.setSecondTagListener(listener);
    }

    /** Delivers the broadcasts until the condition holds (5 s at most). */
    private void await(Callable<Boolean> condition) throws Exception
    {
        // LocalBroadcastManager delivers on the main looper, which Robolectric runs only when
        // idled. Each pass therefore sleeps 10 ms for the pipes and then runs the queued
        // broadcasts; after 5 s the final assert fails.
        long end = System.currentTimeMillis() + 5000;
        do
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (!condition.call() && System.currentTimeMillis() < end);
        assertTrue(condition.call());
    }

    private Intent last(String action, int count) throws Exception
    {
        // Recounted from scratch on every pass; the count-th matching broadcast is returned, so
        // count 2 gives the second.
        final List<Intent> found = new ArrayList<>();
        await(() ->
        {
            found.clear();
            for (Intent i : intents) if (i.getAction().equals(action)) found.add(i);
            return found.size() >= count;
        });
        return found.get(count - 1);
    }

    @Test
    public void outputPowerSetThenGetIsKeptAndLogged() throws Exception
    {
        // The set and the get give two readerSetting broadcasts; the second, from the get, carries
        // command 0x77.
        link.setOutputPower(config.readerId, (byte) 30);
        link.getOutputPower(config.readerId);

        assertEquals((byte) 0x77, last("com.reader.helper.refresh.readerSetting", 2).getByteExtra("cmd", (byte) 0));
        // The 30 is read back into outputPower[0], and the set's log says succeeded with type
        // 0x10.
        assertEquals(30, config.outputPower[0]);
        Intent log = last("com.reader.helper.writeLog", 1);
        assertEquals(context.getString(R.string.set_output_power) + ": " + context.getString(R.string.command_succeeded), log.getStringExtra("log"));
        assertEquals(0x10, log.getIntExtra("type", 0));
    }

    @Test
    public void regionAndCustomRegionReadBackAsSet() throws Exception
    {
        link.setFrequencyRegion(config.readerId, (byte) 1, (byte) 7, (byte) 59);
        link.getFrequencyRegion(config.readerId);
        last("com.reader.helper.refresh.readerSetting", 2);
        assertEquals(1, config.region);
        assertEquals(7, config.freqStart);
        assertEquals(59, config.freqEnd);

        link.setCustomFrequencyRegion(config.readerId, (byte) 50, (byte) 10, 915250);
        link.getFrequencyRegion(config.readerId);
        // Each set and get pair adds two readerSetting broadcasts, so the second pair waits for
        // the fourth.
        last("com.reader.helper.refresh.readerSetting", 4);
        // A custom region reads back as region 4 with its interval, count and start frequency.
        assertEquals(4, config.region);
        assertEquals(50, config.customFreqInterval);
        assertEquals(10, config.customFreqCount);
        assertEquals(915250, config.customFreqStart);
    }

    @Test
    public void realTimeInventoryCountsRepeatReadsAndStops() throws Exception
    {
        DeviceState state = app.getDeviceState();
        state.antennas.add((byte) 0);
        state.repeat = 1;
        app.clearInventoryTotal();
        app.setInventoryRunning(true);
        app.runLoopInventory();
        // Waits until both tags have records and the second has been read more than 3 times, then
        // stops the loop.
        await(() -> state.records.size() == 2 && state.records.get(1).times > 3);
        app.setInventoryRunning(false);

        DeviceState.Record record = state.records.get(0);
        assertEquals("30 00", record.pc);
        assertEquals(EPC1, record.epc);
        assertEquals("60", record.rssi);
        assertEquals(0, record.antenna);
        // The expected text goes through the same %.2f formatting, so it follows the test's
        // default locale.
        assertEquals(String.format("%.2f", 865f), record.frequency);
        // TagRead.epc drops the spaces the record keeps.
        assertEquals(EPC1.replace(" ", ""), tags.get(0).epc);
        // Two counts 300 ms apart must match, which shows the rounds stopped. total is twice one
        // record's count because both tags are answered in every round.
        Thread.sleep(300);
        int reads = record.times;
        Thread.sleep(300);
        assertEquals(reads, record.times);
        assertEquals(2 * reads, state.total);
    }

    @Test
    public void readOfBank2FillsTagList() throws Exception
    {
        List<AccessState.Access> list = app.getAccessState().tagList;
        // Six words of bank 2 give 12 data bytes for each of the two tags, the length of TID1.
        link.readTag(config.readerId, (byte) 2, (byte) 0, (byte) 6, null);
        await(() -> list.size() == 2);

        AccessState.Access access = list.get(0);
        assertEquals(EPC1, access.epc);
        assertEquals("30 00", access.pc);
        assertEquals(TID1, access.data);
        assertEquals(12, access.dataLength);
        assertEquals(1, access.times);
        assertEquals(TID1.replace(" ", ""), tags.get(0).tid);
    }

    @Test
    public void inventory6BFillsEntriesAndReadsData() throws Exception
    {
        app.setRunning(true);
        link.inventory6B(config.readerId);
        // The second ISO180006B broadcast must carry cmd 0; the default of 1 makes a missing extra
        // fail.
        assertEquals(0, last("com.reader.helper.refresh.ISO180006B", 2).getByteExtra("cmd", (byte) 1));
        assertEquals(1, app.getLinkState().entries.size());
        assertEquals("E0 04 01 00 12 34 56 78", app.getLinkState().entries.get(0).uid);
        assertTrue(app.isActive());

        // Start 2 and length 3 over data 00 11 22 33 44 55 66 77 give bytes 2 to 4: 22 33 44.
        link.readTag6B(config.readerId, new byte[] { (byte) 0xE0, 4, 1, 0, 0x12, 0x34, 0x56, 0x78 }, (byte) 2, (byte) 3);
        assertEquals((byte) 0xB1, last("com.reader.helper.refresh.ISO180006B", 3).getByteExtra("cmd", (byte) 0));
        assertEquals("22 33 44", app.getLinkState().readData);
    }

    @Test
    public void errorStatusGivesItsMessage() throws Exception
    {
        // A raw frame: header 0xA0, length 4, address 0xFF, command 0x76 (set output power), data
        // 30, last byte 0. Its reply is logged as failed with type 0x11.
        link.sendRaw(new byte[] { (byte) 0xA0, 4, (byte) 0xFF, 0x76, 30, 0 });
        Intent log = last("com.reader.helper.writeLog", 1);
        assertEquals(context.getString(R.string.set_output_power) + ": " + context.getString(R.string.command_failed), log.getStringExtra("log"));
        assertEquals(0x11, log.getIntExtra("type", 0));

        // Reading bank 3 gives a tag_read_error log and leaves tagList empty.
        link.readTag(config.readerId, (byte) 3, (byte) 0, (byte) 6, null);
        log = last("com.reader.helper.writeLog", 2);
        assertEquals(context.getString(R.string.read_tag_c) + ": " + context.getString(R.string.tag_read_error), log.getStringExtra("log"));
        assertTrue(app.getAccessState().tagList.isEmpty());
    }
}
