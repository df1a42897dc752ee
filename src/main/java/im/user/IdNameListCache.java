/*
 * Holds two parallel lists for one owning user id, user ids and their names as resolved through
 * UserRegistry, and persists them through PersistentData. Index i of one list belongs with index i
 * of the other. Several mutators check that both lists have the same length and, when they differ,
 * clear both and log an error instead of repairing them. Names must pass
 * InputValidator.isValidCustomUserId, and ids or names that resolve to zero or empty text in the
 * registry are rejected. isEnabled ties the stored data to the owner id.
 */
package im.user;

import app.util.PersistentData;
import am.open.chat.emotion.EmojiTextLoader;
import app.user.UserRegistry;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 给ID名称的缓存
 */
public class IdNameListCache extends PersistentData {

	// 用户ID
	protected long userId;
	// ID列表
	private ArrayList<Long> ids;
	// ID对应的名称
	protected ArrayList<String> names;

	public IdNameListCache() {
		ids = new ArrayList<Long>();
		names = new ArrayList<String>();
	}

	/**
	 * 清空ID和名称列表，长度不一致时记录错误
	 */
	public final boolean clearLists() {
		// Returns true only when the lists held entries and matched in length. A length mismatch
		// is still cleared but reported as false, and already empty lists also give false.
		if (ids.size() != names.size()) {
			ids.clear();
			names.clear();
			EmojiTextLoader.logError();
			return false;
		} else if (ids.size() != 0) {
			ids.clear();
			names.clear();
			return true;
		}
		return false;
	}

	public final boolean contains(String name) {
		// An invalid name is logged and gives false without searching, so false covers both absent
		// and malformed names.
		if (!InputValidator.isValidCustomUserId(name)) {
			EmojiTextLoader.logError();
			return false;
		}
		return names.contains(name);
	}

	/**
	 * 设置用户id
	 */
	public final void setUserId(long userID) {
		// Switching to a different owner empties both lists, because the entries belong to the
		// previous user; setting the same id keeps them.
		if (this.userId == userID) {
			return;
		}
		this.userId = userID;
		this.ids.clear();
		this.names.clear();
	}

	/**
	 * 获取ID位置索引
	 */
	private long getIdAt(int index) {
		// Falls back to 0 when the lists are out of step or the index is at or past the end.
		long id = 0;
		if (names.size() != ids.size()) {
			EmojiTextLoader.logError();
		} else if (index >= names.size()) {
			EmojiTextLoader.logError();
		} else {
			id = ids.get(index);
		}
		return id;
	}

	/**
	 * 检查ID是否存在
	 */
	private boolean containsId(long id) {
		// Zero counts as an invalid id and is logged, so containsId(0) is false.
		if (id == 0) {
			EmojiTextLoader.logError();
			return false;
		}
		return ids.contains(id);
	}

	/**
	 * 在末尾添加名称
	 */
	private boolean appendName(String name) {
		boolean isAddName = false;
		if (!InputValidator.isValidCustomUserId(name)) {
			EmojiTextLoader.logError();
		} else {
			// The id comes from the registry. If that id is already present together with this
			// name, the call returns false without logging; a name already stored under another id
			// is logged.
			long id = UserRegistry.getInstance().getIdByName(name);
			if (name.length() == 0) {
				EmojiTextLoader.logError();
			} else if (this.ids.size() != this.names.size()) {
				this.ids.clear();
				this.names.clear();
				EmojiTextLoader.logError();
			} else if (this.ids.contains(id)) {
				if (!this.names.contains(name)) {
					// 有悖常理
					EmojiTextLoader.logError();
				}
			} else if (this.names.contains(name)) {
				EmojiTextLoader.logError();
			} else {
				this.ids.add(id);
				this.names.add(name);
				isAddName = true;
			}
		}
		return isAddName;
	}

	/**
	 * 在列表头部添加名称
	 */
	public final boolean prependName(String name) {
		// Inserts at index 0 of both lists so pairs stay aligned. A name already present is
		// silently ignored and returns false, while an id already present under another name, or
		// an unknown name resolving to 0, is logged.
		boolean isAddName = false;
		if (!InputValidator.isValidCustomUserId(name)) {
			EmojiTextLoader.logError();
		} else if (!this.names.contains(name)) {
			long userId = UserRegistry.getInstance().getIdByName(name);
			if (this.ids.contains(userId)) {
				// 有悖常理
				EmojiTextLoader.logError();
			} else if (userId == 0) {
				EmojiTextLoader.logError();
			} else {
				this.names.add(0, name);
				this.ids.add(0, userId);
				isAddName = true;
			}
		}
		return isAddName;
	}

	/**
	 * 获取名称位置索引
	 */
	private String getNameAt(int index) {
		// Like getIdAt, this returns an empty string when the lists are out of step or the index
		// is out of range.
		String name = "";
		if (names.size() != ids.size()) {
			EmojiTextLoader.logError();
		} else if (index >= names.size()) {
			EmojiTextLoader.logError();
		} else {
			name = names.get(index);
		}
		return name;

	}

	/**
	 * 设置ID
	 */
	public final boolean setIds(ArrayList<Long> ids) {
		// Returns false without change when both old and new lists are empty, or when the new ids
		// match the current ones element by element in the same order.
		if (ids.size() == 0 && this.ids.size() == 0) {
			return false;
		}
		// 判断原ID组与新ID组是否相同
		boolean isSame = this.ids.size() == ids.size();
		// With current [5, 7], the new list [5, 7] counts as the same, while [7, 5] fails at index
		// 0 and is rebuilt.
		for (int i = 0; isSame && i < ids.size(); i++) {
			isSame = ids.get(i).equals(this.ids.get(i));
		}
		if (isSame) {
			return false;
		}
		// Names are rebuilt from the registry one id at a time. A zero id, an unknown id or a
		// repeated name aborts the whole update with both lists cleared, so no partial list is
		// kept.
		this.ids.clear();
		this.names.clear();
		Iterator<Long> idIter = ids.iterator();
		while (idIter.hasNext()) {
			long id = idIter.next();
			if (id == 0) {
				// 不应包含空ID
				this.ids.clear();
				this.names.clear();
				EmojiTextLoader.logError();
				return false;
			}
			String name = UserRegistry.getInstance().getNameById(id);
			if (name.length() == 0) {
				// 不应包含无效ID
				this.ids.clear();
				this.names.clear();
				EmojiTextLoader.logError();
				return false;
			}

			if (this.names.contains(name)) {
				// 不应包含重复ID
				this.ids.clear();
				this.names.clear();
				EmojiTextLoader.logError();
				return false;
			}
			this.names.add(name);
		}
		// The ids are copied from the argument only after every name has resolved, so later
		// changes to the caller's list do not reach this cache.
		this.ids = (ArrayList<Long>) ids.clone();
		if (this.ids.size() != this.names.size()) {
			this.ids.clear();
			this.names.clear();
			EmojiTextLoader.logError();
		}
		return true;
	}

	/**
	 * 添加id
	 */
	public final boolean addId(long id) {
		// Appends an id with its registry name. An id already present with its name returns false
		// without logging; a name present under another id is logged.
		boolean isAdd = false;
		if (id == 0) {
			EmojiTextLoader.logError();
		} else {
			String name = UserRegistry.getInstance().getNameById(id);
			if (name.length() == 0) {
				EmojiTextLoader.logError();
			} else if (this.ids.size() != this.names.size()) {
				this.ids.clear();
				this.names.clear();
				EmojiTextLoader.logError();
			} else if (this.ids.contains(id)) {
				if (!this.names.contains(name)) {
					// 有悖常理
					EmojiTextLoader.logError();
				}
			} else if (this.names.contains(name)) {
				EmojiTextLoader.logError();
			} else {
				this.ids.add(id);
				this.names.add(name);
				isAdd = true;
			}
		}
		return isAdd;
	}

	/**
	 * 移除ID
	 */
	public final boolean removeId(long id) {
		boolean isRemoved = false;
		if (this.ids.size() != this.names.size()) {
			this.ids.clear();
			this.names.clear();
			EmojiTextLoader.logError();
		} else if (id == 0) {
			EmojiTextLoader.logError();
		} else {
			// The name is resolved through the registry so that the id and its name are removed
			// together. An id that is not in the list returns false and is logged only if its name
			// sits under another id.
			String nickname = UserRegistry.getInstance().getNameById(id);
			if (nickname.length() == 0) {
				EmojiTextLoader.logError();
			} else if (this.ids.contains(id)) {
				if (!this.names.contains(nickname)) {
					// 有悖常理
					EmojiTextLoader.logError();
				} else {
					// Removes by value, using a Long object, not by position.
					this.ids.remove((Long) id);
					this.names.remove(nickname);
					if (this.ids.size() != this.names.size()) {
						this.ids.clear();
						this.names.clear();
						EmojiTextLoader.logError();
					} else {
						isRemoved = true;
					}
				}
			} else if (this.names.contains(nickname)) {
				EmojiTextLoader.logError();
			}
		}
		return isRemoved;
	}

	/**
	 * 获取名称
	 */
	public final ArrayList<String> getUsers() {
		// Returns the live list, not a copy, so a caller that edits it changes the cache and can
		// break the equal-length pairing.
		return this.names;
	}

	/**
	 * 获取ID
	 */
	public final ArrayList<Long> getIds() {
		return this.ids;
	}

	/**
	 * 获取用户ID
	 */
	public final long getUserId() {
		return userId;
	}

	/**
	 * 添加IDS
	 */
	public final boolean addIds(ArrayList<Long> ids) {
		// Appends each new id with its registry name, in order, and skips ids already present with
		// the same name. On an unknown id or a conflict it returns false at once, but entries
		// added before that point stay, so false can follow a partial update.
		boolean isAdd = false;
		if (ids.size() == 0) {
			return false;
		}
		if (this.ids.size() != this.names.size()) {
			this.ids.clear();
			this.names.clear();
			EmojiTextLoader.logError();
			return false;
		}

		Iterator<Long> idIter = ids.iterator();
		while (idIter.hasNext()) {
			long id = idIter.next();
			String name = UserRegistry.getInstance().getNameById(id);
			if (name.length() == 0) {
				EmojiTextLoader.logError();
				return false;
			}

			if (this.ids.contains(id)) {
				if (!this.names.contains(name)) {
					// 有悖常理
					EmojiTextLoader.logError();
					return false;
				}
			} else if (this.names.contains(name)) {
				EmojiTextLoader.logError();
				return false;
			} else {
				this.ids.add(id);
				this.names.add(name);
				isAdd = true;
			}
		}
		return isAdd;

	}

	/**
	 * 移除名称
	 */
	public final boolean removeName(String name) {
		// Works like removeId but is keyed by name. It validates the name, resolves its id and
		// removes both only when each is present.
		boolean isRemoved = false;
		if (this.ids.size() != this.names.size()) {
			this.ids.clear();
			this.names.clear();
			EmojiTextLoader.logError();
			return false;
		}
		if (!InputValidator.isValidCustomUserId(name)) {
			EmojiTextLoader.logError();
			return false;
		}
		long id = UserRegistry.getInstance().getIdByName(name);
		if (id == 0) {
			EmojiTextLoader.logError();
		} else if (this.ids.contains(id)) {
			if (!this.names.contains(name)) {
				// 有悖常理
				EmojiTextLoader.logError();
			} else {
				this.ids.remove((Long) id);
				this.names.remove(name);
				if (this.ids.size() != this.names.size()) {
					this.ids.clear();
					this.names.clear();
					EmojiTextLoader.logError();
				} else {
					isRemoved = true;
				}
			}
		} else if (this.names.contains(name)) {
			EmojiTextLoader.logError();
		}
		return isRemoved;
	}

	@Override
	public boolean isEnabled() {
		// Without an owner id the cache reports itself disabled. Otherwise it names the stored
		// data after the owner, in decimal internally and in hex externally, so user 255 gives 255
		// and ff.
		if (this.userId == 0) {
			return false;
		}
		internalName = new StringBuilder().append(this.userId).toString();
		externalName = Long.toHexString(this.userId);
		return true;
	}
}
