package am.open.chat.util;

import am.open.action.task.ResourceTask;
import android.content.Context;
import im.action.ImAction;

/**
 * Writes the emoticon files of a fetched pack.
 */
public class ResourceHelper implements ImAction.OnDoneEndListener {
	private final ResourceTask task;
	private final Context context;

	ResourceHelper(ResourceTask task, Context context) {
		this.task = task;
		this.context = context;
	}

	@Override
	public void onActionDoneEnd() {
		EmoticonLoader.writeGifFiles(task, context);
	}
}
