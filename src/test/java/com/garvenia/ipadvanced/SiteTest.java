package com.garvenia.ipadvanced;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvenia.ipadvanced.controller.NotificationService;
import com.garvenia.ipadvanced.ui.activity.LoginActivity;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.lopei_soft.advancedip.R;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Site;

/** Runs each test against a fresh stand-in site; signs in through the launcher as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
	protected Site site;
	protected MainActivity main;
	protected ActivityController<MainActivity> controller;

	@Before
	public void startSite() {
		site = Site.start(0);
		System.setProperty("ipadvanced.site", site.base());
		MainActivity.cookieStore = null;
		NotificationService.cookieStore = null;
		MainActivity.userName = null;
		MainActivity.messageChecked = false;
		LoginActivity.self = null;
	}

	/** lets the app's requests still in flight end against the site, so that no result lands in the next test */
	@After
	public void stopSite() {
		waitFor(SiteTest::requestsDone);
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("ipadvanced.site");
		site.stop();
	}

	/** whether the app has no request running or waiting */
	protected static boolean requestsDone() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** Types the login and password into the launcher, signs in and opens the activity it starts. */
	protected LoginActivity typeCredentials(String login, String password) {
		LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) launcher.findViewById(R.id.login)).setText(login);
		((EditText) launcher.findViewById(R.id.password)).setText(password);
		launcher.findViewById(R.id.signIn).performClick();
		return launcher;
	}

	protected MainActivity open(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent);
		main = controller.setup().get();
		return main;
	}

	/** Signs in as anna and waits until the feed is shown. */
	protected MainActivity signIn() {
		return signInAs("anna", "secret1");
	}

	/** Signs in as the member and waits until the feed is shown. */
	protected MainActivity signInAs(String login, String password) {
		LoginActivity launcher = typeCredentials(login, password);
		open(shadowOf(launcher).getNextStartedActivity());
		waitFor(() -> MainActivity.userName != null && list(R.id.searchListView) != null
				&& list(R.id.searchListView).getAdapter() != null);
		return main;
	}

	/** the fragment in the container once pending transactions have run */
	protected android.support.v4.app.Fragment shownFragment() {
		main.getSupportFragmentManager().executePendingTransactions();
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	protected android.widget.ListView list(int id) {
		return (android.widget.ListView) main.findViewById(id);
	}

	/** the list of the fragment shown */
	protected android.widget.ListView list() {
		return (android.widget.ListView) main.currentFragment.getView().findViewById(R.id.searchListView);
	}

	/**
	 * waitFor that also moves the clock on, so delayed background messages run: Picasso's delivery
	 * batches, and one that an earlier test left due at a later time on the clock it had then
	 */
	protected void settle(BooleanSupplier condition) {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return condition.getAsBoolean();
		});
	}

	protected String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the main looper while background requests finish, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
