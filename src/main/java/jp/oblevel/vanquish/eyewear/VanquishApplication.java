/*
 * Deletes the IOUtils temp files when the application process is terminated.
 */
package jp.oblevel.vanquish.eyewear;

import android.app.Application;

public class VanquishApplication extends Application {

	@Override
	public void onTerminate() {
		super.onTerminate();
		IOUtils.deleteTempFiles();
	}
}
