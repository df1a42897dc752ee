package im.action;

/**
 * Ends the action that waited for the lookup with the network status of the failure.
 */
final class BaseInfoFetchFailedListener extends CidFetchFailedListener
{
	/**
	 * Behaves exactly like CidFetchFailedListener and adds nothing of its own.
	 */
	BaseInfoFetchFailedListener(ImAction action)
	{
		super(action);
	}
}
