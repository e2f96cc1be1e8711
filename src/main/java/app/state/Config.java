/*
 * Holds reader settings as public mutable fields with no behaviour of its own, so callers set and
 * read them directly. Every byte field starts at zero except readerId, which starts at -1.
 */
package app.state;

public class Config
{
    public byte readerId = -1;
    public byte region  = 0,  freqStart   = 0,  freqEnd   = 0,  customFreqInterval = 0;
    /**
     * outputPower and payload start null, while serial always starts as 12 zero bytes.
     */
    public byte[] outputPower = null;
    public byte customFreqCount  = 0,  profileCode   = 0,  returnLossFreq   = 0, temperatureSign = 0, temperature = 0;
    public boolean monzaStore = false;
    public byte monzaMode  = 0,  dataK   = 0,  dataL   = 0,  dataM = 0, dataN = 0, dataO = 0;
    public byte timeout = 0;
    public int customFreqStart = 0;
    public byte dataP  = 0,  dataQ = 0,  dataR      = 0;

    public byte[] payload;

    public byte[] serial = new byte[12];
}
