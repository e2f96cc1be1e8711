/*
 * Two-byte header 0x02 0x00 that FrameReceiver matches before reading a packet length.
 */
package device.serial.protocol;

public class FrameConstants
{
	public static final byte[] HEADER = new byte[] { (byte)0x02, (byte)0x00 }; // 包头
}
