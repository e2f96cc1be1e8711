/*
 * Holds a device's counters, flags, setting bytes and collected records as public mutable fields,
 * with three methods that clear different subsets. resetCounters clears repeat, antennas, retries
 * and locked. resetAll zeroes the run counters, renews the timestamps and calls clearCollections,
 * which empties values and records. Nested Record objects carry per-entry data and stamp their own
 * creation time.
 */
package app.state;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceState
{
    public byte mode = 0;
    /**
     * Starts at -1 rather than the 0 default. fourth to sixth also start at -1, and seventh to
     * tenth start at 1.
     */
    public byte status = -1;

    public int position, ticks;
    public int limit, total;
    public int offset;


    public int errors, revision;
    public byte repeat    =    0;
    public byte second;
    public byte third;
    public byte speed;
    public byte fourth    =   -1;
    public byte fifth     =   -1;
    public byte sixth     =   -1;

    public byte seventh    =    1;
    public byte eighth     =    1;
    public byte ninth      =    1;
    public byte tenth      =    1;


    public ArrayList<Byte> antennas = new ArrayList<>();


    /**
     * Both start false: the initialiser applies to enabled only, and active gets false by default.
     */
    public boolean active, enabled = false;
    public boolean locked = false;
    public int retries  = 0;


    public Date created, updated;
    public int resets, cycles;


    /** COLLECTIONS */
    public Map<String, Integer> values = new LinkedHashMap<>();
    public List<Record> records = new ArrayList<>();


    /** CONSTRUCTOR */
    public DeviceState()
    {
        // created and updated refer to one Date object, so changing it through either field
        // changes both.
        this.updated = this.created = new Date();
    }


    /**
     * Clears only repeat, antennas, retries and locked; every other counter keeps its value.
     */
    public final void resetCounters()
    {
        repeat = 0;
        antennas.clear();
        retries = 0;
        locked = false;
    }


    /**
     * Leaves position, limit, total, offset, mode and the byte fields untouched. created and
     * updated again share one new Date.
     */
    public final void resetAll()
    {
        ticks = 0;
        errors = 0;
        revision = 0;
        created = updated = new Date();
        resets = 0;
        cycles = 0;
        clearCollections();
    }


    public final void clearCollections()
    {
        values.clear();
        records.clear();
    }





    /** SUB OBJECTS **/
    public static class Record
    {
        public String pc = "", epc = "";
        public Date stamp;
        public byte antenna = 0;

        public String rssi = "";
        public int times = 0, major = 0, minor = 0, patch = 0, build = 0;
        public float weight;
        public String frequency = "";


        public Record()
        {
            // Stamped with the time this Record is created.
            stamp = new Date(System.currentTimeMillis());
        }
    }
}
