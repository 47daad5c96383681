/*
 * Builds the system intent that asks the user to unlock credential storage, and reports whether
 * the device has a secure lock.
 */
package app.secure.storage;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class CredentialsHelper {

	private static final String CREDENTIALS_UNLOCK_ACTION = "com.android.credentials.UNLOCK";

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static Intent createUnlockIntent() {
		return new Intent(CREDENTIALS_UNLOCK_ACTION);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isDeviceSecure(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isDeviceSecure;
		// From API 23 (M) isDeviceSecure is used; older levels fall back to isKeyguardSecure
		// because the newer method is not there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isDeviceSecure = keyguardManager.isDeviceSecure();
		} else {
			isDeviceSecure = keyguardManager.isKeyguardSecure();
		}

		return isDeviceSecure;
	}
}
