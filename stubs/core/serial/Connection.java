/*
 * Stand-in for the serial SDK of the handheld (core.serial, not to be had here): a connection to
 * a device on a serial port.
 */
package core.serial;

public interface Connection
{
	boolean isConnected();

	boolean open(String serialPort, int baud);

	void close();
}
