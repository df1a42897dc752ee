package im.user;

import app.util.PersistentData;

/**
 * 应用配置，永存
 */
public class AppConfig extends PersistentData {
	// 标签
	public String label;
	// 标志位
	public int flag;
	// 单实例
	private static volatile AppConfig instance;

	private AppConfig() {
		label = "";
		internalName = "IAS";
		load();
	}

	/**
	 * Returns the lazily created single instance; the volatile field plus
	 * the second null check keep two threads from both constructing it.
	 */
	public static AppConfig getInstance() {
		if (instance == null) {
			synchronized (AppConfig.class) {
				if (instance == null) {
					instance = new AppConfig();
				}
			}
		}
		return instance;
	}
}
