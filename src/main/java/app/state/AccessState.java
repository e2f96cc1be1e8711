/*
 * Holds the tags that answered a read command; AppState adds one Access per EPC and updates it on
 * every later reply.
 */
package app.state;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of tag access commands (read), one Access a tag that answered.
 */
public class AccessState
{
    public List<Access> tagList = new ArrayList<>();


    public static class Access
    {
        public String pc = "", crc = "", epc = "", data = "";
        public int dataLength = 0;
        public byte antenna = 0;
        /**
         * The sum of the read counts from every reply for this EPC.
         */
        public int times = 0;
    }
}
