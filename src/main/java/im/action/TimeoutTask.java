/*
 * Runs after the action's timeout delay and fails it with "Timeout" on the main thread;
 * finishWithError ignores it once finished.
 */
package im.action;

import app.runtime.AppContext;
import am.open.chat.emotion.EmojiTextLoader;

final class TimeoutTask implements Runnable
{
	private ImAction action;

	TimeoutTask(ImAction action)
	{
		this.action = action;
	}

	@Override
	public final void run()
	{
		if (!AppContext.isMainThread())
		{
			EmojiTextLoader.logError();
			return;
		}
		this.action.finishWithError("Timeout");
	}
}
