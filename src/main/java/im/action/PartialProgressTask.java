/*
 * Delivers one progress value to the action's partial listener on the handler thread, skipping it
 * if the action finished before the task ran.
 */
package im.action;

//在主线程回调进度
final class PartialProgressTask implements Runnable
{
	private ImAction action;
	private final double progress;

	PartialProgressTask(ImAction action, double progress)
	{
		this.action = action;
		this.progress = progress;
	}

	@Override
	public final void run()
	{
		if (!this.action.finished)
		{
			if (this.action.partialListener != null)
			{
				this.action.partialListener.onActionPartiallyDone(this.progress);
			}
		}
	}
}
