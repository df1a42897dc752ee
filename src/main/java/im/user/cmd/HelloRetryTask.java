/*
 * Runnable that asks the ImCommandRouter singleton to reconnect when the handler runs it.
 */
package im.user.cmd;

import app.im.command.ImCommandRouter;

/**
 * Hello请求失败过多时执行
 */
final class HelloRetryTask implements Runnable
{
	private HelloRequest owner;

	HelloRetryTask(HelloRequest owner)
	{

	}

	@Override
	public final void run()
	{
		ImCommandRouter.getInstance().reconnect();
	}
}
