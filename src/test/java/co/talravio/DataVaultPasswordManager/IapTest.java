/*
 * Checks the subscription screen against a test purchase set on BillingClient. With none set,
 * tapping subscribe leaves option iap at "0" and the status not valid. Once one is set, iap
 * becomes "1", the status reads valid, the button is hidden, and a newly opened screen still shows
 * valid.
 */
package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The subscription screen: unpaid by default, paid after a purchase. */
public class IapTest extends AppTestCase {

	@Before
	public void inlineTasks() {
		// Runs AsyncTask work inline on the calling thread, so its results exist by the time the
		// test checks them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void clearPurchase() {
		// The test purchase is set through a static method, so it is cleared here to start each
		// test unpaid.
		BillingClient.setTestPurchase(null);
	}

	private static String status(IapActivity screen) {
		return ((TextView) screen.findViewById(R.id.status_field)).getText().toString();
	}

	@Test
	public void unpaidUntilAPurchaseThenValid() throws Exception {
		MainTabletActivity main = setupVault();
		menu(main, MainTabletActivity.SUBSCRIBE_ID);
		IapActivity screen = follow(main, IapActivity.class);
		String valid = screen.getString(R.string.subscription_valid);
		screen.findViewById(R.id.subscribe_button).performClick();
		idle();
		assertEquals("0", DataController.getInstance().getOption("iap"));
		assertNotEquals(valid, status(screen));

		BillingClient.setTestPurchase("datavault.premium");
		idle();
		assertEquals("1", DataController.getInstance().getOption("iap"));
		assertEquals(valid, status(screen));
		assertEquals(View.GONE, screen.findViewById(R.id.subscribe_button).getVisibility());

		menu(main, MainTabletActivity.SUBSCRIBE_ID);
		assertEquals(valid, status(follow(main, IapActivity.class)));
	}
}
