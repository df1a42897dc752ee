/*
 * Failure listener set on each user-message parse task; a failure is neither reported nor retried
 * here.
 */
package app.im.command.message;

import im.action.ImAction;

final class UserMessagePushFailListener implements ImAction.OnFailedListener {
    private UserMessagePush owner;

    UserMessagePushFailListener(UserMessagePush push) {
    }

    @Override
    public final void onActionFailed(String resultDetailInfo) {
    }
}
