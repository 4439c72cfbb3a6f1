/*
 * Runs GigyaLoginManager's password login, Facebook login and logout against accounts registered
 * with SignInService in the test. Each reply the LoginResponseListener gets is recorded as
 * "success message social details". The app context is wrapped so that the Gigya API key resource
 * is non-empty. The singleton is cleared first by reflection, since it would otherwise keep a
 * context from an earlier test.
 */
package com.calvabex.loginmanager;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.gigya.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GigyaLoginManagerTest {
	/** The app with a gigyaApiKey set (the app's own is empty, so it takes the plain login path). */
	private static Context withGigyaKey(Context app) {
		Resources base = app.getResources();
		// The subclass is built on the app's own assets, metrics and configuration, so only the
		// key lookup differs from the real resources.
		Resources keyed = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.gigyaApiKey ? "courier-gigya-key" : super.getString(id);
			}
		};
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return keyed;
			}
		};
	}

	@Test
	public void loginFacebookLoginAndLogoutGoThroughTheSignInServiceAndReportToTheListener() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Field instance = GigyaLoginManager.class.getDeclaredField("mInstance"); // a singleton outlives the test's app
		instance.setAccessible(true);
		// With a null target, set writes the static field, so getInstance below must build a fresh
		// manager around the keyed context.
		instance.set(null, null);
		SignInService.register("gina", "gina2026", "{\"UID\":\"g1\",\"name\":\"Gina Green\"}");
		// The Facebook account is registered with an empty password.
		SignInService.register("facebook", "", "{\"UID\":\"f1\",\"name\":\"Fay Book\"}");
		List<String> replies = new ArrayList<String>();
		// Each reply is flattened into one string so the whole sequence can be checked with a
		// single list comparison.
		LoginManager.LoginResponseListener listener = (success, message, social, details) ->
				replies.add(success + " " + message + " " + social + " " + details);

		GigyaLoginManager gigya = GigyaLoginManager.getInstance(withGigyaKey(app));
		gigya.login("gina", "wrong", listener);
		gigya.login("gina", "gina2026", listener);
		assertEquals("gina", SignInService.session());
		gigya.loginWithFacebook(listener);
		// The Facebook account's JSON is expected in the user prefs exactly as it was registered.
		assertEquals("{\"UID\":\"f1\",\"name\":\"Fay Book\"}", new ConfigPrefs.UserPrefs(app).getGigyaAccountInfoJson());
		gigya.logout();
		assertNull(SignInService.session());
		// The wrong password gives "false null false false": failure, no message, not social, and
		// false details. The two logins that succeed report the account name, and only the
		// Facebook one is marked social.
		assertEquals(Arrays.asList("false null false false", "true Gina Green false true", "true Fay Book true true"), replies);
	}
}
