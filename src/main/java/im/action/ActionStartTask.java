/*
 * Runnable that calls execute on its action when the handler runs it.
 */
package im.action;

final class ActionStartTask implements Runnable
{
	private ImAction action;

	ActionStartTask(ImAction action)
	{
		this.action = action;
	}

	@Override
	public final void run()
	{
		this.action.execute();
	}
}
