// The start command's host, written for this project: Robolectric stands in for the device. It starts the
// stand-in site, opens the app's launcher, types a seeded member's login and password and taps sign in,
// starts the activity the launcher asks for (the host's part), lets the app run until the feed has loaded,
// then prints the texts on screen and writes target/screen.png. Run: mvn -B test -Dtest=AppStart
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenia.ipadvanced.ui.activity.LoginActivity;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.lopei_soft.advancedip.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Site site = Site.start(Integer.getInteger("site.port", 0));
		System.setProperty("ipadvanced.site", site.base());
		try {
			LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) launcher.findViewById(R.id.login)).setText(System.getProperty("login", "anna"));
			((EditText) launcher.findViewById(R.id.password)).setText(System.getProperty("password", "secret1"));
			launcher.findViewById(R.id.signIn).performClick();
			MainActivity main = Robolectric.buildActivity(MainActivity.class,
					shadowOf(launcher).getNextStartedActivity()).setup().get();
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end && !feedLoaded(main)) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			for (int i = 0; i < 50; i++) { // a second for the images and the info dialog
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			View screen = main.getWindow().getDecorView();
			System.out.println("---- screen texts ----");
			print(screen);
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("---- dialog ----");
				print(dialog.getWindow().getDecorView());
			}
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new android.graphics.Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("---- wrote target/screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ") ----");
		} finally {
			site.stop();
		}
	}

	private static boolean feedLoaded(MainActivity main) {
		View list = main.findViewById(R.id.searchListView);
		return list instanceof ListView && ((ListView) list).getAdapter() != null;
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
