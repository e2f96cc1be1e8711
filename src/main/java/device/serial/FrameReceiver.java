/*
 * Reassembles serial input into items for a FrameDispatcher. Each call joins the leftover bytes
 * with the new ones and scans them. It dispatches binary packets that open with 0x02 0x00 (payload
 * via dispatchData), text between 0x02 and 0x03 (dispatchFrame), and lone 0x06 or 0x15 bytes
 * (dispatchByte). Bytes after the last dispatched item are kept for the next call.
 */
package device.serial;

import core.serial.DataReceiver;
import core.serial.Dispatcher;
import device.serial.packet.Packet;
import device.serial.protocol.FrameConstants;
import util.ByteUtils;

import java.util.Arrays;

/**
 * 接收数据回调
 */
public class FrameReceiver implements DataReceiver
{
    private byte[] buffer = new byte[1024 * 4];
    private int bufferLength = 0;

    @Override
    public void onReceive(byte[] data, Dispatcher dispatcher)
    {
        // In debug mode input is dropped, neither buffered nor dispatched.
        if (SerialManager.debugMode)
        {
            return;
        }
        System.out.println("return value:" + ByteUtils.toHexString(data, 0, data.length));
        try
        {
            int newLength = data.length + bufferLength; // 新的总长度(新数据+之前没处理完的数据)
            byte[] newBuffer = new byte[newLength];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferLength); // 放入老数据
            System.arraycopy(data, 0, newBuffer, bufferLength, data.length); // 放入新收到的数据

            int consumeLength = 0; // 消耗的长度
            for (int i = 0; i < newLength; i++)
            {
                // 协议包开头(STX)
                if (newBuffer[i] == 0x02)
                {
                    int cur = i + 1; // 下一位
                    // A following 0x00 selects a length-prefixed packet; any other byte, or none,
                    // selects an ETX-terminated frame.
                    if (newLength > cur && newBuffer[cur] == 0x00)
                    {
                        // Header and length are read at i, so at least 4 bytes must exist there.
                        if (newLength < (i + 4))
                        {
                            continue;
                        }
                        // Bytes i+2 and i+3 give a big-endian len, and the packet spans len+5
                        // bytes: for 02 00 00 03 at i=0, len=3 and packetLength=8.
                        byte[] headerBuffer = Arrays.copyOfRange(newBuffer, i, (i + 2));
                        // 包头是否正确
                        if (!Arrays.equals(headerBuffer, FrameConstants.HEADER))
                        {
                            continue;
                        }
                        // 取包长度
                        int len = (256 * (newBuffer[i + 2] & 0xff)) + (newBuffer[i + 3] & 0xff);
                        // 检查一下数据包完整性
                        int packetLength = i + len + 5;
                        // An incomplete packet leaves consumeLength unchanged and ends the scan, so
                        // it is kept for the next call.
                        if (newLength >= packetLength) // 长度是否准确
                        {
                            // Packet checks the trailing checksum. The dispatcher cast throws for
                            // any other Dispatcher type, and the catch below absorbs that
                            // exception.
                            byte[] packetBuffer = Arrays.copyOfRange(newBuffer, i, packetLength);
                            Packet packet = new Packet(packetBuffer);
                            // 发送到消息处理事件
                            ((FrameDispatcher) dispatcher).dispatchData(packet.getPayload());
                            consumeLength = packetLength;
                            i = packetLength - 1; // the payload is not scanned for markers
                        }
                        else break;
                    }
                    else
                    {
                        // 查找帧尾(ETX)
                        for (int j = i; j < newLength; j++)
                        {
                            // If no 0x03 has arrived yet, nothing is consumed and scanning goes on
                            // from the next byte, so the partial frame is kept unless a later item
                            // is consumed.
                            if (newBuffer[j] == 0x03)
                            {
                                ((FrameDispatcher) dispatcher).dispatchFrame(ByteUtils.copyRange(newBuffer, cur, j));
                                // For 02 41 42 03 at i=0, copyRange(1,3) yields 41 42, the bytes
                                // strictly between STX and ETX.
                                consumeLength = j + 1;
                                i = j; // nor is the frame's text
                                break;
                            }
                        }
                    }
                }
                else if (newBuffer[i] == 0x06 || newBuffer[i] == 0x15)
                {
                    ((FrameDispatcher) dispatcher).dispatchByte(newBuffer[i]);
                    consumeLength = i + 1;
                }
            }

            // 处理掉的数据包
            if (consumeLength <= newLength)
            {
                // Unmatched bytes before consumeLength are discarded along with the consumed ones.
                // If more than 4096 bytes are left, only the newest 4096 stay: newLength 5000 with
                // consumeLength 0 gives keepFrom 904.
                int remaining = newLength - consumeLength;
                int keepFrom = consumeLength;
                if (remaining > buffer.length)
                {
                    keepFrom = newLength - buffer.length;
                    remaining = buffer.length;
                }
                Arrays.fill(buffer, 0, buffer.length, (byte)0x00); // 清空缓冲区
                System.arraycopy(newBuffer, keepFrom, buffer, 0, remaining);
                bufferLength = remaining;
            }
        }
        catch (Exception e)
        {
            // After an exception, buffer and bufferLength are unchanged, so the bytes from this
            // call are not kept.
            e.printStackTrace();
        }
    }
}
