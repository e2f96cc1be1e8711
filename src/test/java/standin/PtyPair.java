package standin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Two joined ptys made by socat, for tests and the start: the app opens one end, a stand-in device
 * the other.
 */
public class PtyPair implements Closeable
{
    public final String app, device;
    private final Process socat;

    public PtyPair() throws IOException, InterruptedException
    {
        File dir = Files.createTempDirectory("pty").toFile();
        app = dir + "/app";
        device = dir + "/device";
        socat = new ProcessBuilder("socat", "pty,rawer,link=" + app, "pty,rawer,link=" + device).inheritIO().start();
        for (int i = 0; i < 250 && !new File(device).exists(); i++)
            Thread.sleep(20);
    }

    @Override
    public void close()
    {
        socat.destroy();
    }
}
