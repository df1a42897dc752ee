/*
 * A one-step action that refreshes the shared AroundUsersManager. execute only checks the login.
 * Step 1 marks the manager as Updating or Paging, sends one AroundLocationRequest with the stored
 * or newly read position, and hands control to the request's listeners. The reply listener stores
 * each returned user's position, replaces or extends the id list, sets the end state, saves, and
 * finishes the action. The failure listener puts the state back to Normal and reports the error
 * code. Subclasses choose the page by overriding getPage.
 */
package am.im.action.around;

import am.open.data.around.IMMyselfAround;
import app.im.command.around.AroundLocationRequest;
import app.net.Packet;
import app.runtime.AppContext;
import app.user.UserInfo;
import app.user.UserRegistry;
import im.action.ImAction;
import im.user.AroundUsersManager;
import im.user.LoginSession;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the device's last known position and replaces the users nearby with the first page the
 * server returns. A page of fewer than PAGESIZE users is the last one.
 */
public class UpdateAroundAction extends ImAction {

    public UpdateAroundAction() {
        // The whole action is one request whose reply calls finish.
        stepCount = 1;
    }

    /**
     * The page asked for; 0 starts the list again.
     */
    int getPage() {
        // Page 0 makes the reply replace the list through setIds; any other page appends through
        // addIds.
        return 0;
    }

    @Override
    public final void execute() {
        // Not being logged in fails the action at once; the step never sends a request.
        if (!LoginSession.getInstance().isLoggedIn()) {
            failWithImError();
        }
    }

    @Override
    public final void runStep(int step) {
        if (step != 1) {
            return;
        }
        final AroundUsersManager manager = AroundUsersManager.getInstance();
        manager.setUserId(LoginSession.getInstance().getUserId());
        // The page is read once and captured, so the reply is handled as the page that was
        // actually requested.
        final int page = getPage();
        manager.state = page == 0 ? IMMyselfAround.State.Updating : IMMyselfAround.State.Paging;
        Location location = getLastKnownLocation();
        // With no fix, the coordinates kept from the last update are sent again.
        if (location != null) {
            manager.latitude = location.getLatitude();
            manager.longitude = location.getLongitude();
        }
        AroundLocationRequest request = new AroundLocationRequest();
        // Longitude goes out as xPos and latitude as yPos; the reply's xpos and ypos are read back
        // the same way.
        request.xPos = manager.longitude;
        request.yPos = manager.latitude;
        request.page = page;
        request.failureListener = new Packet.FailureListener() {
            @Override
            public void onCommonFailed(Packet.ErrorCode errorCode, long errorToken, JSONObject errorDesc) {
                // Without this reset the manager would stay in Updating or Paging after a failed
                // request.
                manager.state = IMMyselfAround.State.Normal;
                onNetworkStatus(errorCode);
            }
        };
        request.recvListener = new Packet.RecvListener() {
            @Override
            public void onRecvEnd(JSONObject result) throws JSONException {
                JSONArray users = result.getJSONArray("userlist");
                ArrayList<Long> ids = new ArrayList<Long>();
                for (int i = 0; i < users.length(); i++) {
                    JSONObject entry = users.getJSONObject(i);
                    long uid = entry.getLong("uid");
                    // The entry's cid is bound to its uid before the user record is fetched and
                    // updated.
                    UserRegistry.getInstance().bindNameToId(entry.getString("cid"), uid);
                    UserInfo user = UserRegistry.getInstance().getUser(uid);
                    user.longitude = entry.getDouble("xpos");
                    user.latitude = entry.getDouble("ypos");
                    user.save();
                    ids.add(uid);
                }
                // The registry is saved once, after every user in the page has been stored.
                UserRegistry.getInstance().save();
                if (page == 0) {
                    manager.setIds(ids);
                } else {
                    manager.addIds(ids);
                }
                // A short page marks the end. For example, a last page holding exactly PAGESIZE
                // users still gives Normal; the next page then returns 0 users and gives ReachEnd.
                manager.state = ids.size() < AroundUsersManager.PAGESIZE ? IMMyselfAround.State.ReachEnd : IMMyselfAround.State.Normal;
                manager.save();
                // finish runs only after the state and ids have been saved.
                finish();
            }
        };
        request.enqueue();
    }

    private static Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are checked, and the first one with a fix wins, even if
            // another provider's fix is newer.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            // Without the location permission the last position sent is kept.
        }
        // Reached when no enabled provider has a fix or the permission is missing.
        return null;
    }
}
