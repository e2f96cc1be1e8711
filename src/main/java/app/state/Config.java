package app.state;

public class Config
{
    public byte head = -1;
    public byte dataA  = 0,  dataB   = 0,  dataC   = 0,  dataD = 0;
    /**
     * blob and payload start null, while serial always starts as 12 zero bytes.
     */
    public byte[] blob = null;
    public byte dataE  = 0,  dataF   = 0,  dataG   = 0, dataH = 0, dataI = 0;
    public boolean ready = false;
    public byte dataJ  = 0,  dataK   = 0,  dataL   = 0,  dataM = 0, dataN = 0, dataO = 0;
    public byte timeout = 0;
    public int count = 0;
    public byte dataP  = 0,  dataQ = 0,  dataR      = 0;

    public byte[] payload;

    public byte[] serial = new byte[12];
}
