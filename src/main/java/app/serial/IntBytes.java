/*
 * Converts an int to four bytes in the given order; 1 becomes 00 00 00 01 big-endian, 01 00 00 00
 * little-endian.
 */
package app.serial;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IntBytes {

    /**
     * 将int按指定字节序转为4字节的byte数组
     */
    public static byte[] toBytes(int i, ByteOrder byteOrder) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(byteOrder);
        buffer.putInt(i);
        return buffer.array();
    }

}
