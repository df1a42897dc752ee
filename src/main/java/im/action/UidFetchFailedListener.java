package im.action;

/**
 * Ends the action that waited for the lookup with the network status of the failure.
 */
final class UidFetchFailedListener extends CidFetchFailedListener
{
	/**
	 * Adds nothing to CidFetchFailedListener; only the type differs.
	 */
	UidFetchFailedListener(ImAction action)
	{
		super(action);
	}
}
