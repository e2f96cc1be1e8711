package util;

public class ByteUtils {

	/** 将bytes中的数据格式化为16进制的字符串格式用于打印输出 */
	public static String toHexString(byte[] bytes, int start, int len) {
		String ret = "";
		// len is clamped to the array end. For example, {0x0A,0x1B} with start 0 and len 5 gives
		// "0A 1B".
		if ((start + len) > bytes.length)
			len = (bytes.length - start);
		if (len <= 0 || start < 0)
			return ret;
		ret = String.format("%02X", bytes[start]);
		for (int i = start + 1; i < start + len; i++) {
			ret += String.format(" %02X", bytes[i]);
		}
		return ret;
	}

	/**
	 * 从源数组中拷贝指定范围的数组 [start,end)
	 * @param src 原数组
	 * @param start 开始位置(包括该位置)
	 * @param end 结束位置(不包括该位置)
	 * @return 返回拷贝到的内容
	 */
	public static byte[] copyRange(byte[] src, int start, int end) {
		// end is exclusive. If end is less than start, the length is negative and array creation
		// throws.
		int len = end - start;
		byte[] ret = new byte[len];
		System.arraycopy(src, start, ret, 0, len);
		return ret;
	}

}
