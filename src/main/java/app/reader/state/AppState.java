package app.reader.state;

import app.serial.SerialLink;
import app.state.AccessState;
import app.state.Config;
import app.state.DeviceState;
import app.state.LinkState;
import app.tag.TagRead;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The one reader state of the app: the serial link to the reader module and the buffers that its
 * replies fill.
 */
public class AppState
{
    public interface TagListener
    {
        void onTag(TagRead tag, boolean forceSend);
        void clear();
    }

    private static final AppState instance = new AppState();

    private final Config config = new Config();
    private final DeviceState deviceState = new DeviceState();
    private final LinkState linkState = new LinkState();
    private final AccessState accessState = new AccessState();
    private SerialLink link = null;

    public static AppState getInstance() { return instance; }

    public void configure(InputStream in, OutputStream out) { }

    public SerialLink getSerialLink() { return link; }
    public Config getConfig() { return config; }
    public DeviceState getDeviceState() { return deviceState; }
    public LinkState getLinkState() { return linkState; }
    public AccessState getAccessState() { return accessState; }

    public void setTagListener(TagListener listener) { }
    public void setSecondTagListener(TagListener listener) { }

    public void runLoopInventory() { }
    public void clearInventoryTotal() { }
    public void setInventoryRunning(boolean running) { }

    public void setRunning(boolean running) { }
    public boolean isActive() { return false; }

    public void initialize() { }
    public void start() { }
}
