/*
 * Stand-in for the serial SDK of the handheld (core.serial, not to be had here): runs a reader
 * thread on a port's input that hands every received chunk to the DataReceiver with the Dispatcher.
 */
package core.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class BaseManager
{
	protected ReaderThread reader = null;

	public void start(InputStream input, OutputStream output, DataReceiver receiver, Dispatcher dispatcher)
	{
		if (reader != null)
			reader.running = false;
		reader = new ReaderThread(input, receiver, dispatcher);
		reader.start();
	}

	public boolean isOpen()
	{
		return reader != null && reader.isAlive();
	}

	public void release()
	{
		if (reader != null)
			reader.running = false;
		reader = null;
	}

	public static class ReaderThread extends Thread
	{
		private final InputStream input;
		private final DataReceiver receiver;
		private final Dispatcher dispatcher;
		private volatile boolean running = true;

		ReaderThread(InputStream input, DataReceiver receiver, Dispatcher dispatcher)
		{
			this.input = input;
			this.receiver = receiver;
			this.dispatcher = dispatcher;
			setDaemon(true);
		}

		public Dispatcher getDispatcher()
		{
			return dispatcher;
		}

		/** Polls what is there to read, so that release ends the thread without a blocked read. */
		@Override
		public void run()
		{
			byte[] buffer = new byte[1024];
			try
			{
				while (running)
				{
					int n = input.available();
					if (n <= 0)
					{
						Thread.sleep(20);
						continue;
					}
					n = input.read(buffer, 0, Math.min(n, buffer.length));
					if (running && n > 0)
						receiver.onReceive(Arrays.copyOf(buffer, n), dispatcher);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// the port is closed
			}
		}
	}
}
