/*
 * Routes data from FrameReceiver to up to three PacketCallback listeners: payloads of binary
 * packets, text frames, and single bytes.
 */
package device.serial;

import core.serial.Dispatcher;
import device.serial.callback.PacketCallback;

/**
 * 消息调度器<br/>
 * 该类是接收数据后的消息监听者派发
 */
public class FrameDispatcher extends Dispatcher
{
	/**
	 * Each dispatch does nothing while its listener is null.
	 */
	private PacketCallback dataListener;

	private PacketCallback byteListener;

	private PacketCallback frameListener;

	/**
	 * 派发数据
	 * @param array 接收数据
	 */
	public void dispatchData(byte[] array)
	{
		if (dataListener != null) dataListener.receive(array);
	}

	public void dispatchByte(byte data)
	{
		// The lone byte is wrapped in a one-element array so every listener shares the
		// receive(byte[]) signature.
		if (byteListener != null) byteListener.receive(new byte[]
		{ data });
	}

	public void dispatchFrame(byte[] array)
	{
		if (frameListener != null) frameListener.receive(array);
	}

	public void setFrameListener(PacketCallback frameListener)
	{
		this.frameListener = frameListener;
	}

	public void setDataListener(PacketCallback dataListener)
	{
		this.dataListener = dataListener;
	}
}
