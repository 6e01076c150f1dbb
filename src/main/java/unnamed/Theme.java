/*
 * Holds colour values for the scheme named by readConfig, each passed through blendFromBackground.
 * getInstance creates one shared instance lazily, without synchronization.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

public final class Theme {

	/**
	 * 当前方案名
	 */
	public String schemeName = WinduMIDlet.instance.readConfig();

	/**
	 * Field initializers run in textual order, so schemeName is set before these lookups use it.
	 */
	public int bsbsColor = WinduMIDlet.dataStore.blendFromBackground(WinduMIDlet.instance.getIntParam(schemeName, "bsbs"));

	public int bsbColor = WinduMIDlet.dataStore.blendFromBackground(WinduMIDlet.instance.getIntParam(schemeName, "bsb"));

	/**
	 * 默认白色
	 */
	public int backgroundColor;

	public int cmibColor = WinduMIDlet.dataStore.blendFromBackground(WinduMIDlet.instance.getIntParam(schemeName, "cmib"));

	public int cmtColor = WinduMIDlet.dataStore.blendFromBackground(WinduMIDlet.instance.getIntParam(schemeName, "cmt"));

	public int cmfColor = WinduMIDlet.dataStore.blendFromBackground(WinduMIDlet.instance.getIntParam(schemeName, "cmf"));

	public int cbsColor = WinduMIDlet.dataStore.blendFromBackground(WinduMIDlet.instance.getIntParam(schemeName, "cbs"));

	/* 单例模式 */

	public Theme() {
		// Runs after every field initializer; the background blends fixed white rather than a
		// scheme value.
		backgroundColor = WinduMIDlet.dataStore.blendFromBackground(0xffffff);
	}

	public static Theme instance = null;

	public static Theme getInstance() {
		if (instance == null) {
			instance = new Theme();
		}
		return instance;
	}

}
