package im.action;

/**
 * Runs one step of an action on the handler thread, unless the action has finished meanwhile.
 */
final class RunStepTask implements Runnable
{
	private final ImAction action;
	private final int step;

	RunStepTask(ImAction action, int step)
	{
		this.action = action;
		this.step = step;
	}

	@Override
	public final void run()
	{
		// Checked when the task runs rather than when it was posted, so a finish in between skips
		// the step.
		if (!action.finished)
		{
			action.runStep(step);
		}
	}
}
