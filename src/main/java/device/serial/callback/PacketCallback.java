package device.serial.callback;

/**
 * 消息监听接口<br/>
 * 接收到返回数据包后,发给回调
 */
public interface PacketCallback
{
	/**
	 * @param buffer 包体数据
	 */
	public void receive(byte[] buffer);
}
