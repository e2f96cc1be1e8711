/*
 * Turns a tag read from an inventory record, an access result or raw values into one immutable
 * value. Spaces are stripped from its hex fields, and its uid is the epc followed by the tid. For
 * inventory records, the constructor reads the PC length field to decide whether the last 24 hex
 * characters are a TID appended to the EPC, and if so splits them off. toJson then exports every
 * field.
 */
package app.tag;

import android.util.Log;

import app.state.AccessState;
import app.state.DeviceState;

import org.json.JSONException;
import org.json.JSONObject;

public class TagRead {
    public final String pc;
    public final String epc;
    public final String tid;
    public final String uid;
    public final long rssi;

    public final TagType type;

    public enum TagType {
        NFC,
        RFID
    }

    /**
     * Throws NumberFormatException when the record's rssi is not a decimal integer. rssi uses the
     * same 129 offset as the list display.
     */
    public TagRead(DeviceState.Record record) {
        this.pc = removeSpaces(record.pc);
        this.rssi = Integer.parseInt(record.rssi, 10) - 129;

        this.type = TagType.RFID;

        String rawEpc = removeSpaces(record.epc);
        int pcWordCount = getPcWordCount(pc);
        // Searching from length-24 and then requiring exactly 24 characters after the match means
        // only a TID in the last 24 hex characters counts. If the string is shorter than 24, the
        // start is negative, which indexOf treats as 0.
        int tidIndex = rawEpc.indexOf("E280", rawEpc.length()-24);
        // Example: pc "6800" gives 13 words, so an EPC ending in a 24-character block that starts
        // with E280 is split. Because 13 is odd, the last 4 hex characters (one word) are also
        // dropped from the EPC part. A null record.epc throws here.
        if ((pcWordCount >= 12) && (tidIndex != -1) && (rawEpc.length() - tidIndex == 24)) {
            this.tid = rawEpc.substring(tidIndex);
            String epcPart = rawEpc.substring(0, tidIndex);
            if (pcWordCount % 2 == 1) {
                epcPart = epcPart.substring(0, epcPart.length()-4);
            }
            epc = epcPart;
        } else {
            tid = null;
            epc = rawEpc;
        }

        // This must run after epc and tid are assigned, because buildUid reads both.
        uid = buildUid();
    }

    public TagRead(AccessState.Access access) {
        this.pc = removeSpaces(access.pc);
        this.epc = removeSpaces(access.epc);
        // The access data is taken as the tid. Access results carry no signal strength, so rssi is
        // set to 0.
        this.tid = removeSpaces(access.data);
        this.uid = buildUid();
        this.rssi = 0;
        this.type = TagType.RFID;
    }

    public TagRead(String epc, String pc, long rssi, TagType type) {
        this.pc = removeSpaces(pc);
        this.epc = removeSpaces(epc);
        this.tid = null;
        // tid is null, so uid equals the space-stripped epc.
        this.uid = buildUid();
        this.rssi = rssi;
        this.type = type;
    }

    /**
     * Returns the top five bits of the 16-bit PC; for example, "3000" gives high byte 0x30 and 6
     * words. A null, empty or non-hex pc throws NumberFormatException, which the record
     * constructor lets escape.
     */
    private static int getPcWordCount(String pc) {
        // parse pc as hexadecimal
        int pcValue = Integer.parseInt(pc, 16);
        // shift right 8 bits and take the upper byte
        int pcHighByte = (pcValue >> 8) & 0xFF;
        // apply 0xF8 mask and shift right 3 bits to get the length field in words (16 bits)
        return (pcHighByte & 0xF8) >> 3;
    }

    /**
     * A null part adds nothing, so a read without a TID has a uid equal to its epc.
     */
    private String buildUid()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(epc == null ? "" : epc);
        stringBuilder.append(tid == null ? "" : tid);

        return stringBuilder.toString();
    }

    private String removeSpaces(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        } else {
            return str.replace(" ", "");
        }
    }

    /**
     * A null tid leaves out the TID key, because org.json removes a key that is put with null.
     * ANTENNA is always 1. On JSONException, the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("PC", this.pc);
            jsonObject.put("EPC", this.epc);
            jsonObject.put("TID", this.tid);
            jsonObject.put("UID", this.uid);
            jsonObject.put("RSSI", this.rssi);
            jsonObject.put("TYPE", this.type.toString());
            jsonObject.put("ANTENNA", 1);
        } catch (JSONException e) {
            Log.e("TagRead", "toJSON raised exception", e);
        }
        return jsonObject;
    }

}
