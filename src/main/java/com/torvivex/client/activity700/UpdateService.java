/*
 * With op 5, checks a version file on the web server on a background thread and downloads the
 * named file into the APK folder when the server's versionCode is higher than the installed one.
 */
package com.torvivex.client.activity700;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torvivex.client.config.AppConfig;
import com.torvivex.client.util.LogUtil;
import com.torvivex.client.util.NetHelper;

import org.json.JSONObject;

import java.io.File;

/**
 * op 5: asks the server for the newest version and, when it is newer than this app's, downloads
 * the update file into {@link AppConfig#getApkDir()}.
 */
public class UpdateService extends Service {
	public static final int OP_CHECK_UPDATE = 5;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent != null && intent.getIntExtra("op", 0) == OP_CHECK_UPDATE) {
			// The check does network I/O, so it runs off the main thread; stopSelf(startId) stops
			// the service only if no newer start came in meanwhile.
			new Thread() {
				@Override
				public void run() {
					checkUpdate();
					stopSelf(startId);
				}
			}.start();
		} else {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	private void checkUpdate() {
		try {
			String server = getString(R.string.web_server);
			JSONObject version = new JSONObject(NetHelper.getString(server + "update/version.json"));
			int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			if (version.getInt("versionCode") > current) {
				String file = version.getString("file");
				File dir = AppConfig.getInstance().getApkDir();
				dir.mkdirs();
				NetHelper.download(server + "update/" + file, new File(dir, file));
			}
		} catch (Exception e) {
			// Any failure, in the network, the JSON or the package lookup, is only logged.
			LogUtil.e("UpdateService", "update check failed: " + e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
