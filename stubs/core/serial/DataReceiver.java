/*
 * Stand-in for the serial SDK of the handheld (core.serial, not to be had here): takes the bytes
 * that the reader thread received and hands what it makes of them to the dispatcher.
 */
package core.serial;

public interface DataReceiver
{
	void onReceive(byte[] data, Dispatcher dispatcher);
}
