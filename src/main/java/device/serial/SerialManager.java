/*
 * Lazily created singleton over BaseManager that also holds a shared debug flag read by
 * FrameReceiver. release clears the instance before delegating, so the next getInstance builds a
 * new one.
 */
package device.serial;

import core.serial.BaseManager;

import device.serial.callback.PacketCallback;

/**
 * 串口通讯管理
 */
public class SerialManager extends BaseManager
{
    private static final Integer LOCK = new Integer(0);
    static boolean debugMode = false; // 是否开启调试

    private static SerialManager instance = null;

    private SerialManager()
    {
    }

    public static SerialManager getInstance()
    {
        if (instance == null)
        {
            synchronized (LOCK)
            {
                if (instance == null)
                {
                    instance = new SerialManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void release()
    {
        instance = null;
        super.release();
    }

    /**
     * One callback is installed as both the frame and the data listener; the reader's dispatcher
     * must be a FrameDispatcher or the cast throws.
     */
    public void setPacketListener(PacketCallback callback)
    {
        ((FrameDispatcher)reader.getDispatcher()).setFrameListener(callback);
        ((FrameDispatcher)reader.getDispatcher()).setDataListener(callback);
    }

    /** 设置调试模式(不更新返回值) */
    public void setDebugMode(boolean value)
    {
        debugMode = value;
    }
}
