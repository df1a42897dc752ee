/*
 * Static checks for the inputs that the IM calls accept. Each returns false on bad input and
 * usually writes a message into the static lastError. lastError is a single field shared by all
 * checks: it holds whatever the latest failed check wrote and is not cleared on success. An
 * instance also serves as the failure callback for LoginSession.initCustomUser's task: it logs an
 * error, marks custom info initialised and posts CustomUserInfoInitialized.
 */
package im.user;

import app.util.Codec;
import app.util.NotificationCenter;
import im.action.ImAction;
import am.open.chat.emotion.EmojiTextLoader;

/**
 * 输入验证
 */
public class InputValidator implements ImAction.OnFailedListener {
	// 最后一次错误数据的提示
	private static String lastError;
	// 登录监听
	LoginSession loginSession;

	/**
	 * Used where only the static checks are needed; loginSession stays null here, so
	 * onActionFailed needs an instance built with a session.
	 */
	public InputValidator() {
	}

	InputValidator(LoginSession loginSession) {
		this.loginSession = loginSession;
	}

	/**
	 * Read this only right after a check has returned false, because passing checks leave the
	 * earlier message in place.
	 */
	public static String getLastError() {
		return lastError;
	}

	public static void setLastError(String lastError) {
		InputValidator.lastError = lastError;
	}

	/**
	 * teamID不能为零验证
	 */
	public static boolean isValidTeamId(long teamId) {
		boolean isValid = true;
		if (teamId == 0) {
			lastError = "teamID不能为零";
			isValid = false;
		}
		return isValid;
	}

	/**
	 * customUserID格式验证
	 */
	public static boolean isValidCustomUserId(String customUserId) {
		boolean isValid = true;
		// Checks run in order and stop at the first failure, so lastError names only that one. For
		// example, an empty string fails the emptiness test before the pattern is tried.
		if (customUserId == null) {
			lastError = "customUserID不能为null";
			isValid = false;
		} else if (!(customUserId instanceof String)) {
			lastError = "customUserID不是String类型";
			isValid = false;
		} else if (customUserId.length() == 0) {
			lastError = "customUserID不能为空字符串";
			isValid = false;
		} else if (customUserId.contains(" ")) {
			lastError = "customUserID不得包含空格";
			isValid = false;
		} else if (!customUserId.matches("^[a-zA-Z0-9_@.]+$")) {
			lastError = "customUserID只能由字母、数字、下划线或@符组成";
			isValid = false;
		} else if (customUserId.length() > 32) {
			lastError = "customUserID长度不得超过32";
			isValid = false;
		}
		return isValid;
	}

	/**
	 * customUserInfo内容太长验证
	 */
	public static boolean isValidCustomUserInfo(String customUserInfo) {
		boolean isValid = true;
		// There is no separate null test: null fails the instanceof test and is reported with the
		// not-a-String message. An empty string passes.
		if (!(customUserInfo instanceof String)) {
			lastError = "customUserInfo不是String类型";
			isValid = false;
		} else if (customUserInfo.length() > 40) {
			lastError = "customUserInfo长度不得超过40";
			isValid = false;
		}
		return isValid;
	}

	/**
	 * password格式错误验证
	 */
	public static boolean isValidPassword(String password) {
		// Accepts 1 to 32 characters of any kind; length over 32 is tested before emptiness.
		boolean isValid = true;
		if (password == null) {
			lastError = "password不能为null";
			isValid = false;
		} else if (!(password instanceof String)) {
			lastError = "password不是String类型";
			isValid = false;
		} else if (password.length() > 32) {
			lastError = "password长度不得超过32";
			isValid = false;
		} else if (password.length() == 0) {
			lastError = "password不能为空字符串";
			isValid = false;
		}
		return isValid;
	}

	/**
	 * text内容太长验证
	 */
	public static boolean isValidText(String text) {
		// Accepts 1 to 50000 characters.
		boolean isValid = true;
		if (text == null) {
			lastError = "text不能为null";
			isValid = false;
		} else if (!(text instanceof String)) {
			lastError = "text不是String类型";
			isValid = false;
		} else if (text.length() == 0) {
			lastError = "text不能为空字符串";
			isValid = false;

		} else if (text.length() > 50000) {
			lastError = "text内容太长";
			isValid = false;

		}
		return isValid;
	}

	/**
	 * 短文本数据验证
	 */
	public static boolean isValidTextShort(String text) {
		// Unlike isValidText, an empty string passes; only null and texts longer than 32 fail.
		boolean isValid = true;
		if (text == null) {
			lastError = "text不能为null";
			isValid = false;
		} else if (!(text instanceof String)) {
			lastError = "text不是String类型";
			isValid = false;
		} else if (text.length() > 32) {
			lastError = "text内容长度不能超过32";
			isValid = false;
		}
		return isValid;
	}

	/**
	 * reason长度错误验证
	 */
	public static boolean isValidReason(String reason) {
		boolean isValid = true;
		// A null reason is logged instead of setting lastError, so lastError may still hold an
		// earlier message.
		if (reason == null) {
			EmojiTextLoader.logError();
			return false;
		} else if (!(reason instanceof String)) {
			lastError = "reason不是String类型";
			isValid = false;
		} else if (reason.length() > 32) {
			lastError = "reason内容长度不能超过32";
			isValid = false;
		}
		return isValid;
	}

	/**
	 * 无效appKey验证
	 */
	public static boolean isValidAppKey(String appkey) {
		// A valid key is exactly 24 ASCII letters or digits; a wrong length and a bad character
		// give the same message.
		boolean isValid = true;
		if (appkey == null) {
			lastError = "appKey不能为null";
			isValid = false;
		} else if (!(appkey instanceof String)) {
			lastError = "appKey不是String类型";
			isValid = false;
		} else if (appkey.length() == 0) {
			lastError = "appKey不能为空字符串";
			isValid = false;
		} else if (appkey.length() != 24) {
			lastError = "非法appKey";
			isValid = false;
		} else if (!appkey.matches("^[a-zA-Z0-9]+$")) {
			lastError = "非法appKey";
			isValid = false;
		}
		return isValid;
	}

	/**
	 * fileID格式错误验证
	 */
	public static boolean isValidFileId(String text) {
		// Accepts 1 to 60 characters, with no check on which characters.
		boolean isValid = true;
		if (text == null) {
			lastError = "fileID不能为null";
			isValid = false;
		} else if (!(text instanceof String)) {
			lastError = "fileID不是String类型";
			isValid = false;
		} else if (text.length() > 60) {
			lastError = "fileID长度不得超过60";
			isValid = false;
		} else if (text.length() == 0) {
			lastError = "fileID不能为空字符串";
			isValid = false;
		}
		return isValid;
	}

	/**
	 * groupID格式非法验证
	 */
	public static boolean isValidGroupId(String groupId) {
		boolean isValid = true;
		if (groupId == null) {
			lastError = "groupID不能为null";
			isValid = false;
		} else if (!(groupId instanceof String)) {
			lastError = "groupID不是String类型";
			isValid = false;
		} else if (groupId.length() == 0) {
			lastError = "groupID不能为空字符串";
			isValid = false;
		} else if (groupId.length() > 64) {
			// Ids longer than 64 characters are rejected before any parsing is tried.
			lastError = "非法groupID";
			isValid = false;
		} else {
			// The id must parse as hex to a positive long; zero, negative or non-hex text is rejected.
			long groupID;
			try {
				groupID = Codec.parseHexLong(groupId);
			} catch (NumberFormatException e) {
				groupID = 0;
			}
			if (groupID <= 0) {
				lastError = "非法groupID";
				isValid = false;
			}
		}
		return isValid;
	}

	/**
	 * groupName长度错误验证
	 */
	public static boolean isValidGroupName(String groupName) {
		// Accepts 1 to 32 characters.
		boolean isValid = true;
		if (groupName == null) {
			lastError = "groupName不能为null";
			isValid = false;
		} else if (!(groupName instanceof String)) {
			lastError = "groupName不是String类型";
			isValid = false;
		} else if (groupName.length() == 0) {
			lastError = "groupName不能为空字符串";
			isValid = false;
		} else if (groupName.length() > 32) {
			lastError = "groupName长度不能超过32";
			isValid = false;
		}
		return isValid;
	}

	@Override
	public void onActionFailed(String errmsg) {
		EmojiTextLoader.logError();
		// The flag is set before posting, so any receiver of the notification that reads the
		// session sees it as true.
		loginSession.customUserInfoInited = true;
		NotificationCenter.getInstance().postEmpty("CustomUserInfoInitialized");
	}
}
