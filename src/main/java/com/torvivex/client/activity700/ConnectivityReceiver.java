/*
 * On each broadcast it receives, checks NetHelper.isNetworkConnected. Only when connected does it
 * start UpdateService with the op extra set to OP_CHECK_UPDATE; otherwise it only logs.
 */
package com.torvivex.client.activity700;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvivex.client.util.LogUtil;
import com.torvivex.client.util.NetHelper;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtil.e("ConnectivityReceiver==>","onReceive");
        if (NetHelper.isNetworkConnected(context)) {
            Intent intentTemp = new Intent(context, UpdateService.class);
            intentTemp.putExtra("op", UpdateService.OP_CHECK_UPDATE);
            context.startService(intentTemp);
        }
    }
}
