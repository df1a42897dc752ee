package am.im.action.relation;

import im.action.ImAction;

/**
 * Syncs the friend list and the blacklist after login. Placeholder of the SDK core until the
 * relations area writes the sync: it ends with an error, so the relations report "initialized"
 * with the lists they hold.
 */
public class UserRelationSyncTask extends ImAction {

	@Override
	public void execute() {
		finishWithError("relations sync not available");
	}

	@Override
	public void runStep(int step) {
	}
}
