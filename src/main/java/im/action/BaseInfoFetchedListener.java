package im.action;

/**
 * The request has stored what it fetched; the action moves on to its next step.
 */
final class BaseInfoFetchedListener extends CidFetchedListener
{
	/**
	 * Behaves exactly like CidFetchedListener and adds nothing of its own.
	 */
	BaseInfoFetchedListener(ImAction action)
	{
		super(action);
	}
}
