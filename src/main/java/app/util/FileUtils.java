package app.util;

import am.open.chat.emotion.EmojiTextLoader;

import java.io.File;

/**
 * Static helpers for removing files and directory trees; failures are logged, never thrown.
 */
final public class FileUtils {
	private static void deleteRecursive(File localFile) {
		// Children go first because a directory can only be deleted once it is empty.
		if (localFile.isDirectory()) {
			File[] arrayOfFile = localFile.listFiles();
			// null when the directory cannot be listed; its delete below then fails and is logged
			if (arrayOfFile != null)
				for (File f : arrayOfFile)
					deleteRecursive(f);
		}
		if (!localFile.delete())
			EmojiTextLoader.logError();
	}

	// Deletes the parent directory of the given path together with its contents.
	public static void deleteParent(String path) {
		if (path.length() == 0)
			EmojiTextLoader.logError();
		else {
			// Only the parent of path is removed; a path without a parent is logged and left.
			File localFile1 = new File(path);
			String str = localFile1.getParent();
			if (str == null) {
				EmojiTextLoader.logError();
				return;
			}
			File localFile2 = new File(str);
			deleteRecursive(localFile2);
		}
	}
}
