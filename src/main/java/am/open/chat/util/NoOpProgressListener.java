/*
 * Progress callback for the GIF download that ignores the value.
 */
package am.open.chat.util;

import im.action.ImAction;

final class NoOpProgressListener
  implements ImAction.OnPartialListener
{
  @Override
  public final void onActionPartiallyDone(double progress)
  {
  }
}
