/*
 * Hello packet with a static counter shared by all instances: onResponse and onRetry each add one
 * and fillBody resets it to zero. Once the counter exceeds 3, which is the fourth call after a
 * reset, that call and each further one posts a HelloRetryTask.
 */
package im.user.cmd;

import app.net.Packet;
import app.runtime.AppContext;
import app.im.command.ImCommand;
import am.open.chat.emotion.EmojiTextLoader;

import org.json.JSONObject;

/**
 * Hello请求，连续失败超过3次后在主线程交给命令路由处理
 */
public final class HelloRequest extends Packet
{
	private static int failCount = 0;

	public HelloRequest()
	{
		this.cmd = ImCommand.IM_CMD_USER_HELLO.getCode();
	}

	private void reconnectAfterFailures()
	{
		if (failCount > 3)
		{
			AppContext.getHandler().post(new HelloRetryTask(this));
		}
	}

	@Override
	public final void fillBody(JSONObject body)
	{
		failCount = 0;
	}

	@Override
	public final void buildJson()
	{

	}

	@Override
	public final void onPrepare()
	{
		EmojiTextLoader.logError();
	}

	@Override
	public final void onResponse()
	{
		++failCount;
		reconnectAfterFailures();
	}

	@Override
	public final void onRetry()
	{
		++failCount;
		reconnectAfterFailures();
	}
}
