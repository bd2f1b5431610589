/*
 * A Handler that, while paused, queues copies of incoming messages and replays them in arrival
 * order on resume; subclasses implement processMessage instead of handleMessage. Copies are needed
 * because the Looper recycles a Message once it has been dispatched.
 */
package com.torbera.vivothemeeditor;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.Queue;

abstract class PausableHandler extends Handler
{
	private final Queue<Message> pendingMessages = new LinkedList<Message>();
	private boolean paused = false;

	final void resume ()
	{
		paused = false;

		while ( pendingMessages.size() > 0 ) {
			sendMessage(pendingMessages.poll());
		}
	}

	final void pause ()
	{
		paused = true;
	}

	@Override
	public final void handleMessage ( Message msg )
	{
		if ( paused )
		{
			// buffer the message
			final Message copy = new Message();
			copy.copyFrom(msg);
			pendingMessages.add(copy);
		}
		else
		{
			// actually process message
			processMessage(msg);
		}
	}

	protected abstract void processMessage ( Message msg );
}
