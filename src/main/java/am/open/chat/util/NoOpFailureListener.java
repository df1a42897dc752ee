/*
 * Failure callback for the GIF download that ignores the message.
 */
package am.open.chat.util;

import im.action.ImAction;

final class NoOpFailureListener
  implements ImAction.OnFailedListener
{
  @Override
  public final void onActionFailed(String message)
  {
  }
}
