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
			// Only the parent of path is removed; a path without a parent gives a null parent and
			// fails here.
			File localFile1 = new File(path);
			String str = localFile1.getParent();
			File localFile2 = new File(str);
			deleteRecursive(localFile2);
		}
	}
}
