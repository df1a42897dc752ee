package im.action;

/**
 * The request has stored what it fetched; the action moves on to its next step.
 */
final class UidFetchedListener extends CidFetchedListener
{
	/**
	 * Adds nothing to CidFetchedListener; only the type differs.
	 */
	UidFetchedListener(ImAction action)
	{
		super(action);
	}
}
