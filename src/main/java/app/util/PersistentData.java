/*
 * Persists an object's instance fields to a JSON text file by reflection and restores them later.
 * save turns the fields of the runtime class, plus hierarchyDepth - 1 superclasses, into a
 * JSONObject via toJson and writes it as UTF-8 with writeBytes. load parses the file and hands it
 * to restoreFields, which matches each key to a field through findField. getFilePath builds the
 * location from the internal or external name and sub-directory list, chosen in the constructor
 * from AppContext.isDebuggable(). Subclasses steer the mapping with excludeField, addNestedField
 * and isEnabled.
 */
package app.util;

import app.runtime.AppContext;
import am.open.chat.emotion.EmojiTextLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistentData {
	public String internalName = "";
	/**
	 * getFilePath uses internalName in internal mode and externalName otherwise; when the chosen
	 * one is empty, the class's simple name is used.
	 */
	public String externalName = "";
	/**
	 * Number of class levels walked by toJson and findField. At 1, set by the constructor, only
	 * the runtime class is covered, so superclass fields are ignored unless a subclass raises it.
	 */
	protected int hierarchyDepth = 0;
	/**
	 * When true, external names are used as given instead of getting a ".txt" suffix.
	 */
	protected boolean plainName = false;
	/**
	 * Field names that save leaves out of the top-level JSON object.
	 */
	private ArrayList excludedFields = new ArrayList();
	/**
	 * Field names whose values are written as nested JSON objects and rebuilt on load with the
	 * field type's no-argument constructor.
	 */
	private ArrayList nestedFields = new ArrayList();
	private boolean internalStorage = false;
	/**
	 * Path segments joined in order beneath the storage directory; the internal list is used in
	 * internal mode, the external one otherwise.
	 */
	private ArrayList internalSubDirs = new ArrayList();
	private ArrayList externalSubDirs = new ArrayList();

	// Looks the field up in the class and up to hierarchyDepth - 1 superclasses.
	private Field findField(Object obj, String fieldName) {
		Field field = null;
		Class c = null;

		if (fieldName == null) {
			EmojiTextLoader.logError();
			return field;
		}

		if (fieldName.length() == 0) {
			EmojiTextLoader.logError();
			return field;
		}

		if (obj == null)
			c = this.getClass();
		else
			c = obj.getClass();

		// With depth 2, a field declared in the direct superclass is missed on the first pass and
		// found after getSuperclass. With depth 0, nothing is searched and null is returned.
		for (int i = 0; (i < this.hierarchyDepth) && (field == null); ++i) {
			try {
				field = c.getDeclaredField(fieldName);
				if (field != null)
					break;
			} catch (NoSuchFieldException e) {
			}
			c = c.getSuperclass();
		}
		if (field == null) {
			EmojiTextLoader.logError();
			return field;
		}
		return field;
	}	
	
	/**
	 * n is the number of class levels to collect; null lists turn off the matching filter.
	 */
	private JSONObject toJson(Object obj, int n, ArrayList nestedFields, ArrayList excludedFields) {
		Class c = null;
		int i = 0;

		if (obj == null)
			obj = this;
		c = obj.getClass();

		ArrayList<Field> fieldList = new ArrayList<>();

		while (i < n) {
			Field[] fa = c.getDeclaredFields();
			for (Field field : fa) {
				String type = field.getGenericType().toString();
				if (!type.equals("java.lang.Runnable"))
					fieldList.add(field);
			}
			c = c.getSuperclass();
			i++;
		}

		JSONObject o = new JSONObject();

		for (Field field : fieldList) {
			if (excludedFields != null && excludedFields.contains(field.getName()))
				continue;
			// Static fields belong to the class rather than this instance, so they are never
			// stored.
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			field.setAccessible(true);
			Object nested = null;
			try {
				nested = field.get(obj);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(e.toString());
				EmojiTextLoader.logToFile(field.getName());
				EmojiTextLoader.logToFile(field.getGenericType().toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(e.toString());
				EmojiTextLoader.logToFile(field.getName());
				EmojiTextLoader.logToFile(field.getGenericType().toString());
			}

			// Typed lists and String-keyed maps become JSONArray and JSONObject so they serialise
			// as JSON structures. The match is on the generic type's text, so an
			// ArrayList<Integer> field gets no such conversion.
			if (nested != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.String>")) {
				if (!(nested instanceof ArrayList)) {
					EmojiTextLoader.logError();
					return o;
				}
				ArrayList<String> stringList = (ArrayList<String>) nested;
				JSONArray a = new JSONArray(stringList);
				nested = a;
			}

			if (nested != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.Long>")) {
				if (!(nested instanceof ArrayList)) {
					EmojiTextLoader.logError();
					return o;
				}
				ArrayList<Long> longList = (ArrayList<Long>) nested;
				JSONArray a = new JSONArray(longList);
				nested = a;
			}

			if (nested != null && field.getGenericType().toString().startsWith("java.util.HashMap<java.lang.String, java.lang.")) {
				if (!(nested instanceof HashMap)) {
					EmojiTextLoader.logError();
					return o;
				}
				HashMap hashMap = (HashMap) nested;
				JSONObject h = new JSONObject(hashMap);
				nested = h;
			}

			// Nested fields are walked one class level deep and without exclusions, whatever depth
			// the outer object uses; a null one is left out.
			if (nested != null && nestedFields != null && nestedFields.contains(field.getName()))
				nested = toJson(nested, 1, null, null);

			try {
				// org.json treats put with a null value as removing the key. A null field,
				// including one whose read failed above, is therefore absent from the file and
				// keeps its current value on load.
				o.put(field.getName(), nested);
			} catch (JSONException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(e.toString());
				EmojiTextLoader.logToFile(field.getName());
				EmojiTextLoader.logToFile(field.getGenericType().toString());
			}
		}
		return o;
	}

	protected static void writeBytes(byte[] bytes, String fileName) {
		File file = new File(fileName);
		FileOutputStream out;

		// A missing file is created first; an existing one is truncated when FileOutputStream
		// opens it, so each save replaces the whole content.
		if (!file.exists()) {
			try {
				if (!file.createNewFile()) {
					EmojiTextLoader.logError();
					return;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(e1.toString());
				EmojiTextLoader.logToFile("localPath:" + fileName);
				return;
			}
		}

		try {
			out = new FileOutputStream(fileName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(e1.toString());
			return;
		}

		try {
			try {
				out.write(bytes);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(e.toString());
			}
		} finally {
			// The stream is closed even when writing failed.
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(e.toString());
			}
		}
	}

	private boolean restoreFields(Object obj, JSONObject o) {
		if (obj == null)
			obj = this;

		ArrayList<String> keysList = new ArrayList<String>();
		for (@SuppressWarnings("rawtypes")
		Iterator k = o.keys(); k.hasNext();) {
			String key = (String) k.next();
			keysList.add(key);
		}
		for (String key : keysList) {
			Object nested = null;
			try {
				nested = o.get(key);
			} catch (JSONException e1) {
				e1.printStackTrace();
				EmojiTextLoader.logError();
				continue;
			}
			// For a nested object the field is looked up on that object's class, still using this
			// instance's hierarchyDepth.
			Field field = findField(obj, key);
			// Keys with no matching field are logged and skipped, so a file with extra keys still
			// loads.
			if (field == null) {
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile("Class:" + this.getClass().getSimpleName());
				EmojiTextLoader.logToFile("Field:" + key);
				continue;
			}
			if (nested != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.String>")) {
				// A list or map field whose stored value has the wrong shape, or a list element of
				// the wrong type, ends the whole restore with false. Fields set before that point
				// keep their new values.
				if (!(nested instanceof JSONArray)) {
					EmojiTextLoader.logError();
					return false;
				}
				JSONArray a = (JSONArray) nested;
				ArrayList<String> l = new ArrayList<String>();
				for (int i = 0; i < a.length(); i++) {
					try {
						String s = a.getString(i);
						l.add(s);
					} catch (JSONException e) {
						e.printStackTrace();
						EmojiTextLoader.logError();
						EmojiTextLoader.logToFile(e.toString());
						return false;
					}
				}
				nested = l;
			}
			if (nested != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.Long>")) {
				if (!(nested instanceof JSONArray)) {
					EmojiTextLoader.logError();
					return false;
				}
				JSONArray a = (JSONArray) nested;
				ArrayList<Long> l = new ArrayList<Long>();
				for (int i = 0; i < a.length(); i++) {
					try {
						long proto = a.getLong(i);
						l.add(proto);
					} catch (JSONException e) {
						e.printStackTrace();
						EmojiTextLoader.logError();
						EmojiTextLoader.logToFile(e.toString());
						return false;
					}
				}
				nested = l;
			}
			// Map values keep whatever type JSONObject.get returns for them, with no conversion to
			// the map's declared value type.
			if (nested != null && field.getGenericType().toString().startsWith("java.util.HashMap<java.lang.String, java.lang.")) {
				if (!(nested instanceof JSONObject)) {
					EmojiTextLoader.logError();
					return false;
				}
				JSONObject j = (JSONObject) nested;
				HashMap m = new HashMap();
				Iterator i = j.keys();
				while (i.hasNext()) {
					String s = (String) i.next();
					Object proto;
					try {
						proto = j.get(s);
					} catch (JSONException e) {
						e.printStackTrace();
						EmojiTextLoader.logError();
						EmojiTextLoader.logToFile(s);
						return false;
					}
					m.put(s, proto);
				}
				nested = m;
			}
			// org.json writes an enum through toString, which without an override is its constant
			// name, so it is read back with valueOf. An unknown name makes valueOf throw, and the
			// field keeps its current value.
			if (field.getType().isEnum()) {
				Class c = field.getType();
				Object proto;
				Method m;
				try {
					m = c.getDeclaredMethod("valueOf", String.class);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(e.toString());
					continue;
				}

				try {
					proto = m.invoke(c, nested);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(e.toString());
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(e.toString());
					continue;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(e.toString());
					continue;
				}
				nested = proto;
			}
			// This outer object's nestedFields list is consulted at every recursion level, so a
			// nested object's own fields are matched against the same names.
			if (nestedFields.contains(field.getName())) {
				if (!(nested instanceof JSONObject)) {
					EmojiTextLoader.logError();
					continue;
				}
				JSONObject j = (JSONObject) nested;
				try {
					// The nested value is rebuilt from scratch with the type's accessible
					// no-argument constructor; if that fails the field is skipped.
					nested = field.getType().newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
					EmojiTextLoader.logError();
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					EmojiTextLoader.logError();
					continue;
				}
				boolean b = restoreFields(nested, j);
				if (!b) {
					EmojiTextLoader.logError();
					continue;
				}
			}
			field.setAccessible(true);
			try {
				// The value must fit the field after unboxing and widening. A JSON Integer goes
				// into a long field, but into a Long field it throws IllegalArgumentException,
				// which is logged and leaves the field unchanged.
				field.set(obj, nested);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(e.toString());
				EmojiTextLoader.logToFile(field.getName());
				EmojiTextLoader.logToFile(field.getGenericType().toString());
				EmojiTextLoader.logToFile(field.getType().toString());
				EmojiTextLoader.logToFile(new Boolean(field.getType().isEnum()).toString());
				EmojiTextLoader.logToFile(field.getDeclaringClass().toString());
				EmojiTextLoader.logToFile(new Boolean(field.getDeclaringClass().isEnum()).toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(e.toString());
				EmojiTextLoader.logToFile(field.getName());
				EmojiTextLoader.logToFile(field.getGenericType().toString());
				EmojiTextLoader.logToFile(field.getType().toString());
			}
		}
		// True even when individual keys were skipped; false comes only from the list and map
		// shape checks above.
		return true;
	}

	/**
	 * Returns null when the file is missing or cannot be opened; the buffer is sized from
	 * available() and filled by one read.
	 */
	private static byte[] readBytes(String fileName) {
		byte[] bytes = null;
		File file = new File(fileName);
		if (file.exists()) {
			FileInputStream in;
			try {
				in = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				return bytes;
			}
			try {
				byte[] buffer = new byte[in.available()];
				in.read(buffer);
				in.close();
				bytes = buffer;
			} catch (IOException e) {
			}
		}
		return bytes;
	}

	/**
	 * Collects public fields, inherited public ones included, by name into a map; fields that
	 * cannot be read are left out.
	 */
	private HashMap fieldsToMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Field field : this.getClass().getFields()) {
			try {
				Object value = field.get(this);
				map.put(field.getName(), value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	public final void excludeField(String field) {
		this.excludedFields.add(field);
	}

	/**
	 * Truncates the list to n entries and then appends. For example, [a, b, c] with n = 1 becomes
	 * [a, x], and an n at or beyond the size just appends.
	 */
	public final void setInternalSubDir(String path, int n) {
		while (this.internalSubDirs.size() > n)
			this.internalSubDirs.remove(this.internalSubDirs.size() - 1);
		this.internalSubDirs.add(path);
	}

	/**
	 * Subclasses override this to turn persistence off; exists, save and delete then do nothing,
	 * and load returns false.
	 */
	public boolean isEnabled() {
		return true;
	}

	public final String getFilePath() {
		String path = null;

		if (this.internalStorage)
			path = this.internalName;
		else
			path = this.externalName;

		if ((path == null) || (path.length() <= 0))
			path = this.getClass().getSimpleName();

		// Only external names get the ".txt" suffix, and not when plainName is set. An external
		// instance of class Settings with an empty name maps to Settings.txt.
		if (!this.internalStorage)
			if (!this.plainName)
				if (!path.endsWith(".txt")) {
					path += ".txt";
				}

		String baseDir = "";
		if (AppContext.getStorageDir().length() > 0)
			baseDir = AppContext.getStorageDir();

		ArrayList subDirs;
		if (this.internalStorage)
			subDirs = this.internalSubDirs;
		else
			subDirs = this.externalSubDirs;
		// Sub-directories are joined in list order, so [a, b] places the file under the storage
		// directory's a/b.
		for (Iterator iterator = subDirs.iterator(); iterator.hasNext();) {
			String subDir = (String) iterator.next();
			baseDir = new File(baseDir, subDir).toString();
		}

		EmojiTextLoader.ensureDirectory(baseDir);
		path = new File(baseDir, path).toString();

		return path;
	}

	public final void addNestedField(String field) {
		this.nestedFields.add(field);
	}

	public final void setExternalSubDir(String path, int n) {
		while (this.externalSubDirs.size() > n)
			this.externalSubDirs.remove(this.externalSubDirs.size() - 1);
		this.externalSubDirs.add(path);
	}

	public final void addInternalSubDir(String path) {
		this.internalSubDirs.add(path);
	}

	public final boolean exists() {
		boolean flag = false;
		if (isEnabled()) {
			File file = new File(getFilePath());
			if ((file.exists()) && (file.isFile()))
				flag = true;
		}
		return flag;
	}

	public final void addExternalSubDir(String path) {
		this.externalSubDirs.add(path);
	}

	/**
	 * False when disabled, or when the file is missing, unreadable, empty or not a JSON object;
	 * otherwise the result of restoreFields.
	 */
	public boolean load() {
		boolean retValue = false;

		if (exists()) {
			File file = new File(getFilePath());

			FileInputStream in;
			try {
				in = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				EmojiTextLoader.logError();
				return retValue;
			}
			byte[] bytes;
			try {
				bytes = new byte[in.available()];
				in.read(bytes);
				in.close();
			} catch (IOException e) {
				return retValue;
			}

			String json = EncodingUtils.getString(bytes, "UTF-8");
			if ((json != null) && (json.length() != 0)) {
				JSONObject object = null;
				try {
					object = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(e.toString());
					return retValue;
				}
				// Fields are set directly on this instance, so a partly failed restore leaves a
				// mix of loaded and previous values.
				retValue = restoreFields(this, object);
			}
		}
		return retValue;
	}

	public void save() {
		if (isEnabled()) {
			JSONObject o = null;
			o = toJson(null, this.hierarchyDepth, nestedFields, excludedFields);
			// toJson already skips these names at the top level; nested objects are serialised
			// with no exclusions, so they are not affected here.
			if (!this.excludedFields.isEmpty()) {
				Iterator i = excludedFields.iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					o.remove(key);
				}
			}
			try {
				byte[] bytes = (o.toString()).getBytes("UTF8");
				writeBytes(bytes, getFilePath());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				EmojiTextLoader.logError();
			}
		}
	}

	public final void delete() {
		if (isEnabled()) {
			String path = getFilePath();
			File file = new File(path);
			if (file.exists())
				file.delete();
		}
	}

	/**
	 * Debuggable builds use the external name and sub-directories and other builds the internal
	 * ones, so data saved by one kind of build is not found by the other unless both resolve to
	 * the same path. Subclasses can raise hierarchyDepth after super() to include superclass
	 * fields.
	 */
	public PersistentData() {
		if (!AppContext.isDebuggable())
			this.internalStorage = true;
		else
			this.internalStorage = false;
		this.hierarchyDepth = 1;
	}
}
