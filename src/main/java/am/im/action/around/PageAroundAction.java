package am.im.action.around;

import im.user.AroundUsersManager;

/**
 * Appends the next page of users nearby, PAGESIZE users a page.
 */
public final class PageAroundAction extends UpdateAroundAction {

    @Override
    final int getPage() {
        // With 40 users held and a PAGESIZE of 20, this asks for page 2, the third.
        return AroundUsersManager.getInstance().getUsers().size() / AroundUsersManager.PAGESIZE;
    }
}
