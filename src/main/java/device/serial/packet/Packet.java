/*
 * Parses a binary packet: bytes 0-1 are the header, 2-3 the address, byte 5 up to the last-but-one
 * the payload, and the last byte a checksum over bytes 2 through the last-but-one. If the checksum
 * differs, the constructor returns early and every field, payload included, stays null.
 */
package device.serial.packet;

/**
 * 串口包<br/>
 * 此包为串口信息包的抽象定义
 */
public class Packet
{
	// 数据包头
	private byte[] header;

	// 源地址
	private byte[] address;

	// 数据正文
	private byte[] payload;

	// 原始包内容
	private byte[] raw;

	/** 数据包构造 */
	public Packet(byte[] source)
	{
		if (source == null)
		{
			throw new NullPointerException("Data source is empty!");
		}

		// 校验
		byte check = checksum(source, 2, (source.length - 3));
		if (check != source[source.length - 1])
		{
			return;
		}

		this.header = new byte[2];
		this.address = new byte[2];
		this.payload = new byte[source.length - 6];
		this.raw = new byte[source.length];

		System.arraycopy(source, 0, this.header, 0, 2);
		System.arraycopy(source, 2, this.address, 0, 2);
		System.arraycopy(source, 5, this.payload, 0, payload.length);
		System.arraycopy(source, 0, this.raw, 0, raw.length);
	}

	// 返回payload
	public byte[] getPayload()
	{
		return this.payload;
	}

	/** 数据包校验和 */
	public static byte checksum(byte[] data, int start, int length)
	{
		// The XOR starts from 0xff, so bytes 01 02 give ff^01^02 = fc.
		byte xor = (byte)0xff;
		for (int i = start; i < (start + length); i++)
		{
			xor ^= data[i];
		}

		return xor;
	}
}
