package am.open.action.task;

import im.action.ImAction;

/**
 * Fetches the emoticon pack into data. The SDK names no place the pack comes from, so the task
 * ends with an error and the emoticons installed on the device are used.
 */
public class ResourceTask extends ImAction {
	public int appId;
	public String appKey;
	public byte[] data;

	@Override
	public void execute() {
		finishWithError("no emoticon pack source");
	}

	@Override
	public void runStep(int step) {
	}
}
