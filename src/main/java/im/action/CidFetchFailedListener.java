package im.action;

import app.net.Packet;

import org.json.JSONObject;

/**
 * Ends the action that waited for the lookup with the network status of the failure.
 */
class CidFetchFailedListener implements Packet.FailureListener
{
	private final ImAction action;

	CidFetchFailedListener(ImAction action)
	{
		this.action = action;
	}

	@Override
	public final void onCommonFailed(Packet.ErrorCode code, long errorCode, JSONObject json)
	{
		// The numeric error code and the JSON are ignored; only the status reaches the action.
		action.onNetworkStatus(code);
	}
}
