/*
 * The app's start on this machine. No Android device is here: Robolectric is the app's host.
 * AppHost launches SplashActivity as Android's launcher would, follows each activity that it
 * opens, and prints the screen reached with its visible texts.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package co.talravio.DataVaultPasswordManager.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.talravio.DataVaultPasswordManager.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next;
		while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			// Each opened activity is built anew from its intent while the earlier one is left as
			// it was, not paused or stopped as Android would do.
			screen = Robolectric.buildActivity(type, next).setup().get();
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof EditText) {
			EditText field = (EditText) view;
			System.out.println("  [" + field.getText() + "] " + (field.getHint() == null ? "" : field.getHint()));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
