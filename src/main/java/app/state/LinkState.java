package app.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LinkState
{
    public byte kind;
    public int count;
    public String label = "";
    public byte level = 0;
    public byte flag;

    /**
     * LinkedHashMap keeps pages in insertion order.
     */
    public Map<String, Integer> pages = new LinkedHashMap<>();
    public List<Entry> entries = new ArrayList<>();


    /**
     * Clears label, level, pages and entries, while kind, count and flag keep their values.
     */
    public void reset()
    {
        label = "";
        level = 0;
        clearEntries();
    }


    public final void clearEntries()
    {
        pages.clear();
        entries.clear();
    }




    public static class Entry
    {
        public byte code = 0;
        public String text = "";
        public int index = 0;


        public Entry() { }
    }
}
