/*
 * Stand-in for the serial SDK of the handheld (core.serial, not to be had here): the base of the
 * listeners' dispatcher that a DataReceiver is handed with each read.
 */
package core.serial;

public class Dispatcher
{
}
