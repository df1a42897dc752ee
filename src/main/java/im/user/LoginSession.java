/*
 * Singleton for the logged-in user. It extends UserInfo with a password, friend and group id lists
 * and a login status, and is loaded and saved with its runtime flags excluded. Construction
 * resolves the current custom user id through UserRegistry, loads saved state and starts a
 * heartbeat loop. In that loop sendHeartbeat sends a HelloRequest while logged in and reschedules
 * HeartbeatRunnable, and a post on the heartbeat topic also triggers it. initCustomUser,
 * initGroups and initRelations each start a task whose listeners set one init flag and post a
 * notification on both success and failure; isAllInited needs all three flags. reinit swaps in a
 * fresh instance after stopping the old heartbeat.
 */
package im.user;

import app.util.NotificationCenter;
import app.runtime.AppContext;
import im.action.ExtraInfoTask;
import am.im.action.relation.UserRelationSyncTask;
import app.team.sync.TeamSyncTask;
import am.open.chat.emotion.EmojiTextLoader;
import im.user.cmd.HelloRequest;
import app.user.UserInfo;
import app.user.UserRegistry;
import app.team.TeamInfo;
import app.team.TeamRegistry;
import am.open.data.IMMyself;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

/**
 * 当前登录会话
 */
public final class LoginSession extends UserInfo {
	// the password of this login (UserInfo.customUserInfo holds the extended info)
	private String password;
	// 好友列表
	private ArrayList<Long> friendIds;
	// 群列表
	private ArrayList<Long> groupIds;
	// 登录状态
	private IMMyself.LoginStatus loginStatus;
	// 自定义信息是否初始化
	boolean customUserInfoInited;
	// 群是否初始化
	boolean groupInited;
	// 用户关系是否初始化
	boolean relationInited;
	// 是否初始化
	private boolean ready;
	// 单实例
	private static volatile LoginSession instance;
	// 心跳执行
	private Runnable heartbeatRunnable;

	private LoginSession() {
		this.password = "";
		this.friendIds = new ArrayList<Long>();
		this.groupIds = new ArrayList<Long>();
		this.loginStatus = IMMyself.LoginStatus.None;
		this.heartbeatRunnable = new HeartbeatRunnable(this);

		// Fields are excluded from persistence by name as strings, so renaming loginStatus, the
		// init flags or heartbeatRunnable requires changing these strings too.
		this.hierarchyDepth = 2;
		excludeField("loginStatus");
		excludeField("customUserInfoInited");
		excludeField("groupInited");
		excludeField("relationInited");
		excludeField("mAllInited");
		excludeField("heartbeatRunnable");
		if (IMMyself.getCustomUserID().length() > 0) {
			userId = UserRegistry.getInstance().getIdByName(	IMMyself.getCustomUserID());
			if (userId > 0) {
				// The id resolved from the registry is remembered before load, and any change
				// after loading is logged as a mismatch between the registry and the saved data.
				long resolvedUserId = userId;
				load();
				if (userId != resolvedUserId) {
					EmojiTextLoader.logError();
				}
			}
		}
		// The loop starts as soon as a session exists. The observer lets each post on the
		// heartbeat topic send a heartbeat and restart the wait.
		sendHeartbeat();
		NotificationCenter.getInstance().subscribe("heartbeat",new HeartbeatObserver(this));
	}

	/**
	 *心跳包
	 */
	final void sendHeartbeat() {
		System.out.println("heartbeat");
		// A HelloRequest goes out only while logged in, but the task is rescheduled in every
		// state, so the loop keeps running through logout.
		if (loginStatus == IMMyself.LoginStatus.Logined) {
			HelloRequest cmd = new HelloRequest();
			cmd.enqueue();
		}
		// The pending run is cancelled before the next is scheduled, so an extra call from the
		// observer restarts the delay instead of adding a second loop.
		AppContext.cancelTask(heartbeatRunnable);
		AppContext.runDelayed(80L, heartbeatRunnable);
	}

	/**
	 * 获取好友数据列表
	 */
	private ArrayList<Long> getFriendIds() {
		return friendIds;
	}

	/**
	 * 重置单实例
	 */
	private static void resetInstance() {
		synchronized (LoginSession.class) {
			instance = new LoginSession();
		}
	}

	/**
	 * 设置自定义信息
	 */
	private void saveCustomInfo(String customUserInfo) {
		// null is stored as empty text. Only a changed value updates secret, the p key of
		// infoObject and the infoJson text derived from that object.
		if (customUserInfo == null) {
			customUserInfo = "";
		}
		if (!customUserInfo.equals(getSecret())) {
			this.secret = customUserInfo;
			try {
				infoObject.put("p", this.secret);
			} catch (JSONException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
				return;
			}
			infoJson = infoObject.toString();
		}
	}

	/**
	 * 重新初始化
	 */
	public static void reinit() {
		System.out.println("reinit");
		// Needs a current custom user id; without one it logs and keeps the existing session.
		if (IMMyself.getCustomUserID().length() == 0) {
			EmojiTextLoader.logError();
			return;
		}
		// getInstance runs first so an instance exists before its heartbeat is cancelled under the
		// lock, and its user id is kept for comparison with the new session.
		long userId = getInstance().getUserId();
		synchronized (LoginSession.class) {
			// the old session's heartbeat timer and observer stop, so only the new session's loop runs
			AppContext.cancelTask(instance.heartbeatRunnable);
			NotificationCenter.getInstance().removeTopic("heartbeat");
			instance = new LoginSession();
		}
		// A different id after reloading is logged; a previous id of zero is not compared.
		if (userId != 0 && userId != getInstance().getUserId()) {
			EmojiTextLoader.logError();
		}
	}

	/**
	 * 获取登录用户信息
	 */
	public static LoginSession getInstance() {
		if (instance == null) {
			synchronized (LoginSession.class) {
				if (instance == null) {
					instance = new LoginSession();
				}
			}
		}
		if (instance == null) {
			EmojiTextLoader.logError();
		}
		return instance;
	}

	/**
	 * 判断自定义信息是否初始化
	 */
	private boolean isCustomUserInfoInited() {
		return customUserInfoInited;
	}

	/**
	 * 判断所有是否都初始化
	 */
	private boolean isAllInited() {
		return (customUserInfoInited && groupInited && relationInited);
	}

	/**
	 * 设置登录状态
	 */
	public final void setLoginStatus(IMMyself.LoginStatus loginStatus) {
		this.loginStatus = loginStatus;
	}

	/**
	 * 设置用户好友ids
	 */
	public final void setFriendIds(ArrayList<Long> friendIds) {
		// The list is copied, and groupIds is rebuilt from it in friend order, keeping ids whose
		// TeamRegistry entry is of Group type. For example, friends [3, 8, 8], where only 8 is a
		// group, give groups [8].
		this.friendIds = (ArrayList<Long>) friendIds.clone();
		groupIds.clear();
		Iterator<Long> idIter = this.friendIds.iterator();
		while (idIter.hasNext()) {
			long id = idIter.next();
			TeamInfo team = TeamRegistry.getInstance().getTeam(id);
			if (team.teamType != TeamInfo.TeamType.Group) {
				continue;
			}
			if (groupIds.contains(id)) {
				// Skips a duplicate group id, so any later ids in the list are still
				// considered.
				continue;
			}
			groupIds.add(id);
		}
	}

	/**
	 * 重置登录状态与初始化标志（会话刚从磁盘载入时）
	 */
	public final void refresh() {
		// Clears only runtime state; the password and the friend and group lists stay as loaded.
		loginStatus = IMMyself.LoginStatus.None;
		customUserInfoInited = false;
		groupInited = false;
		relationInited = false;
	}

	/**
	 * 按好友列表重建群列表并保存
	 */
	public final void reloadTeams() {
		// Rebuilds groups from the current TeamRegistry types and then saves. Passing its own list
		// works because setFriendIds copies it before clearing groupIds.
		setFriendIds(friendIds);
		save();
	}

	/**
	 * 设置是否初始化
	 */
	public final void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * 移除好友
	 */
	public final boolean removeFriend(long friendId) {
		// Returns true only when the id was in friendIds, and then removes it from groupIds too.
		// An id found only in groupIds is removed there and logged, but reported as false.
		boolean removedFriend = false;
		if (!this.friendIds.contains(friendId)) {
			if (this.groupIds.contains(friendId)) {
				groupIds.remove((Long) friendId);
				EmojiTextLoader.logError();
			}

		} else {
			this.friendIds.remove((Long) friendId);
			this.groupIds.remove((Long) friendId);
			removedFriend = true;
		}
		return removedFriend;
	}

	/**
	 * 添加好友
	 */
	public final void addFriend(long friendId) {
		// A duplicate friend id is ignored. A new one is appended and also becomes a group id when
		// its team is of Group type.
		if (this.friendIds.contains(friendId)) {
		} else {
			this.friendIds.add(friendId);
			TeamInfo team = TeamRegistry.getInstance().getTeam(friendId);
			if (team.teamType == TeamInfo.TeamType.Group
					&& (!this.groupIds.contains(friendId))) {
				this.groupIds.add(friendId);
			}
		}
	}

	/**
	 * 设置登录密码
	 */
	public final void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 获取登录密码
	 */
	public final String getPassword() {
		return this.password;
	}

	/**
	 * 判断是否初始化
	 */
	public final boolean isReady() {
		return ready;
	}

	/**
	 * 判断用户关系是否初始化
	 */
	public final boolean isRelationInited() {
		return relationInited;
	}

	/**
	 * 初始化自定义用户信息
	 */
	public final void initCustomUser() {
		// The failure listener is an InputValidator bound to this session, so customUserInfoInited
		// is set whichever way the task ends. The task targets the current nickname.
		ExtraInfoTask task = new ExtraInfoTask();
		task.failListener = new InputValidator(this);
		task.doneEndListener = new CustomUserInitListener(this);
		task.targetId = getNickname();
		task.start();
	}

	/**
	 * 初始化群组
	 */
	public final void initGroups() {
		TeamSyncTask task = new TeamSyncTask();
		task.failListener = new GroupInitFailListener(this);
		task.doneEndListener = new GroupInitDoneListener(this);
		task.start();
	}

	/**
	 * 初始化用户好友关系
	 */
	public final void initRelations() {
		UserRelationSyncTask task = new UserRelationSyncTask();
		task.failListener = new RelationInitFailListener(this);
		task.doneEndListener = new RelationInitDoneListener(
				this);
		task.start();
	}

	/**
	 * 判断群是否初始化
	 */
	public final boolean isGroupInited() {
		return groupInited;
	}

	/**
	 * 获取登录状态
	 */
	public final IMMyself.LoginStatus getLoginStatus() {
		return this.loginStatus;
	}

	public final boolean isLoggedIn() {
		return (this.loginStatus == IMMyself.LoginStatus.Logined);
	}

	/**
	 * 获取群ID
	 */
	public final ArrayList<Long> getGroupIds() {
		// Returns the live list; setFriendIds clears and refills this same object.
		return groupIds;
	}

}
