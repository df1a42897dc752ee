/*
 * Keeps the cached list of nearby users for the logged-in user, using the paired id and name lists
 * and the persistence inherited from IdNameListCache. It adds a search state, which is kept out of
 * persistence, and coordinates. getTailPage returns the last page of names.
 */
package im.user;

import am.open.data.around.IMMyselfAround;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 周围用户管理器
 */
public final class AroundUsersManager extends IdNameListCache {

	public static final int PAGESIZE = 28;
	// 状态
	public IMMyselfAround.State state;
	// 经纬度
	public double latitude, longitude;
	// 单实例
	private static volatile AroundUsersManager instance;

	public AroundUsersManager() {
		this.state = IMMyselfAround.State.Normal;
		// Fields "state" and "userId" are excluded from persistence by name, so renaming those
		// fields requires updating these strings.
		this.hierarchyDepth = 2;
		addInternalSubDir("IAUM");
		addExternalSubDir("IMAroundUsersMgr");
		excludeField("state");
		excludeField("userId");
		// Loads saved data only when the login session already has a user id; with zero, the lists
		// stay empty.
		userId = LoginSession.getInstance().getUserId();
		if (userId != 0) {
			load();
		}
	}

	public static AroundUsersManager getInstance() {
		if (instance == null) {
			synchronized (AroundUsersManager.class) {
				if (instance == null) {
					instance = new AroundUsersManager();
				}
			}
		}
		return instance;
	}

	private static void resetInstance() {
		synchronized (AroundUsersManager.class) {
			instance = new AroundUsersManager();
		}
	}

	/**
	 * 获取尾页用户数据列表
	 */
	public final ArrayList<String> getTailPage() {
		// With 60 names, (60-1)/28 = 2, so the page starts at index 56 and holds 4 names. With 56
		// names it starts at 28 and holds 28. With none, -1/28 truncates to 0 and the result is
		// empty.
		int tailPageNo = (this.names.size() - 1) / PAGESIZE;
		int startIndex = PAGESIZE * tailPageNo;
		ArrayList<String> names = new ArrayList<String>();
		Iterator<String> nameIter = this.names.iterator();
		for (int i = 0; i < startIndex; i++) {
			nameIter.next();
		}
		while (nameIter.hasNext()) {
			names.add(nameIter.next());
		}
		return names;
	}

}
