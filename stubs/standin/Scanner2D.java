/*
 * Stand-in for the handheld's 2D barcode scanner module: each barcode it reads goes out on its
 * serial line as one frame, STX (0x02), the text, ETX (0x03).
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Scanner2D
{
    private final OutputStream output;

    public Scanner2D(OutputStream out)
    {
        output = out;
    }

    public void scan(String barcode) throws IOException
    {
        byte[] text = barcode.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[text.length + 2];
        frame[0] = 0x02;
        System.arraycopy(text, 0, frame, 1, text.length);
        frame[frame.length - 1] = 0x03;
        output.write(frame);
        output.flush();
    }
}
