package com.garvenia.ipadvanced.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.garvenia.ipadvanced.SiteTest;
import com.garvenia.ipadvanced.controller.NotificationService;
import com.garvenia.ipadvanced.ui.activity.LoginActivity;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.fragment.FeedFragment;
import com.lopei_soft.advancedip.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends SiteTest {

	/**
	 * Preferences named after LoginActivity's class, where the login and password are expected;
	 * this goes through the inherited field main, so a test calls it only once main has been
	 * opened.
	 */
	private SharedPreferences credentials() {
		return main.getSharedPreferences(LoginActivity.class.getName(), 0);
	}

	@Test
	public void launcherOpensAndMainWithoutLoginHandsOver() {
		LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(launcher.findViewById(R.id.login));
		assertNotNull(launcher.findViewById(R.id.password));
		launcher.findViewById(R.id.signIn).performClick();
		assertEquals(launcher.getString(R.string.error_empty_login), lastToast());

		// This local main hides the inherited field, so credentials() and the helpers do not see
		// this activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no saved login, MainActivity hands over at once: it starts the launcher and
		// finishes itself.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void signInShowsFeedNameAndStartsService() {
		LoginActivity launcher = typeCredentials("anna", "secret1");
		open(shadowOf(launcher).getNextStartedActivity());
		waitFor(() -> main.currentFragment instanceof FeedFragment && launcher.isFinishing());
		assertEquals("anna", ((TextView) main.getMenu().getMenu().findViewById(R.id.userName)).getText().toString());
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals("USER_LOGGED_IN", service.getAction());
		assertEquals("secret1", credentials().getString("PASSWORD", null));
	}

	@Test
	public void wrongPasswordToastsAndClearsCredentials() {
		LoginActivity launcher = typeCredentials("anna", "wrong");
		open(shadowOf(launcher).getNextStartedActivity());
		waitFor(() -> main.isFinishing());
		assertEquals(main.getString(R.string.error_login), lastToast());
		assertNull(credentials().getString("LOGIN", null));
		assertNull(MainActivity.userName);
	}

	@Test
	public void savedCredentialsSignInAtNextStart() {
		// The first launcher is not opened further: pressing sign-in is expected to store the
		// login by itself, so the second launcher finds it and forwards it in the LOGIN extra.
		typeCredentials("anna", "secret1");
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals("anna", next.getStringExtra("LOGIN"));
	}

	@Test
	public void logoutReturnsToLauncherAndTellsService() {
		signIn();
		// These two lines drain what sign-in started; getNextStartedService takes the
		// USER_LOGGED_IN intent off the queue, so the call after the click returns the logout
		// intent.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).getNextStartedService();
		main.getMenu().getMenu().findViewById(R.id.logout).performClick();
		assertEquals("USER_LOGGED_OUT", shadowOf(main).getNextStartedService().getAction());
		waitFor(() -> main.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(credentials().contains("LOGIN"));
		assertTrue(site.state.sessions.isEmpty());
	}

	@Test
	public void noConnectionShowsBannerThenSignsInWhenBack() {
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Kept so the test can give the connection back later; a null active network makes the app
		// see no internet.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		open(shadowOf(typeCredentials("anna", "secret1")).getNextStartedActivity());
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_internet_error).getVisibility());
		assertTrue(site.state.sessions.isEmpty());

		shadowOf(cm).setActiveNetworkInfo(network);
		// The app learns of the restored network through this connectivity broadcast, after which
		// the pending sign-in is expected to reach the feed.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> main.currentFragment instanceof FeedFragment);
		assertEquals(View.GONE, main.findViewById(R.id.no_internet_error).getVisibility());
	}

	@Test
	public void backTwiceLeaves() {
		signIn();
		// The first press only warns; a second press right after finishes the activity.
		main.onBackPressed();
		assertEquals(main.getString(R.string.press_back_again_to_exit), lastToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
