package im.action;

import app.net.Packet;

import org.json.JSONObject;

/**
 * The request has stored what it fetched; the action moves on to its next step.
 */
class CidFetchedListener implements Packet.RecvListener
{
	private final ImAction action;

	CidFetchedListener(ImAction action)
	{
		this.action = action;
	}

	@Override
	public final void onRecvEnd(JSONObject json)
	{
		// A finished action is not advanced, so a late reply does nothing.
		if (!action.isFinished())
		{
			action.nextStep();
		}
	}
}
