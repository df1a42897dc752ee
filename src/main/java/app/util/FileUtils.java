package app.util;

import am.open.chat.emotion.EmojiTextLoader;

import java.io.File;

/**
 * Static helpers for removing files and directory trees; failures are logged, never thrown.
 */
final public class FileUtils {
	private static void deleteRecursive(File file) {
		// Children go first because a directory can only be deleted once it is empty.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// null when the directory cannot be listed; its delete below then fails and is logged
			if (children != null)
				for (File f : children)
					deleteRecursive(f);
		}
		if (!file.delete())
			EmojiTextLoader.logError();
	}

	// Deletes the parent directory of the given path together with its contents.
	public static void deleteParent(String path) {
		if (path.length() == 0)
			EmojiTextLoader.logError();
		else {
			// Only the parent of path is removed; a path without a parent is logged and left.
			String parent = new File(path).getParent();
			if (parent == null) {
				EmojiTextLoader.logError();
				return;
			}
			deleteRecursive(new File(parent));
		}
	}
}
