/*
 * Holds public mutable fields for link reads: a read-data string, a level byte, a page map and a
 * list of entries. Each entry holds an antenna, a uid and a count.
 */
package app.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LinkState
{
    public byte kind;
    public int count;
    public String readData = "";
    public byte level = 0;
    public byte flag;

    public Map<String, Integer> pages = new LinkedHashMap<>();
    public List<Entry> entries = new ArrayList<>();


    /**
     * Clears readData, level, pages and entries, while kind, count and flag keep their values.
     */
    public void reset()
    {
        readData = "";
        level = 0;
        clearEntries();
    }


    /**
     * Empties pages and entries only. reset calls it after clearing readData and level.
     */
    public final void clearEntries()
    {
        pages.clear();
        entries.clear();
    }




    public static class Entry
    {
        public byte antenna = 0;
        public String uid = "";
        public int times = 0;


        public Entry() { }
    }
}
