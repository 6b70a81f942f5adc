/*
 * Entry activity with no UI of its own: after logging the referrer and intent extras and checking
 * expiry, it forwards to MainTabActivity or, for a launcher start with the upgrade flag set, to
 * FirstRunActivity, then finishes.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.BaseApplication;

import java.util.logging.Logger;

public class MainActivity extends Activity {
	private static final Logger log = Logger
            .getLogger(MainActivity.class.getName());

    private void launchStartActivity() {
		// A non-MAIN intent is redirected to MainTabActivity with its action, data and extras
		// intact; a SecurityException while starting it becomes a toast.
		if (!Intent.ACTION_MAIN.equals(getIntent().getAction())) {
			try {
				startActivity(getIntent().setClass(this, MainTabActivity.class));
			} catch (SecurityException e) {
				AppUtils.showLongToast(this, "no permission to play this content");
			}
        } else {
            if (!AppUtils.isDebuggable(this) && BubbleUpnpApp.getInstance2().consumeUpgradeFlag()) {
                startActivity(new Intent().setClass(this, FirstRunActivity.class));
            } else {
                startActivity(new Intent(getIntent()).setClass(this, MainTabActivity.class));
            }
        }
        // Reached on every path, so this activity does not stay in the back stack.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		if (AppUtils.isLollipopMr1OrLater()) {
			// getReferrer only exists from API 22, hence the version check.
			Uri referrer = getReferrer();
			if (referrer != null) {
				log.info("Referrer: " + referrer);
			}
		}

		AppUtils.logIntentExtras(getIntent());

        if (((BaseApplication) getApplication()).checkExpired()) {
            finish();
            return;
        }

        launchStartActivity();
    }

}
