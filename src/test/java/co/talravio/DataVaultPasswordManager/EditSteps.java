/*
 * Shared steps drive the app's screens the way a user would, then hand each result back by hand. A
 * test taps a row or a field's popup action and follows the editor that opens. It fills the editor
 * with done, then must call reply so the caller sees the editor's result. Name lookups throw
 * AssertionError when nothing matches, and item reads back from DataController's item list.
 */
package co.talravio.DataVaultPasswordManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps of the item and manage tests: tap rows, answer the editors, confirm, reload the vault. */
abstract class EditSteps extends AppTestCase {

	/** Hands the result {@code screen} finished with to {@code caller}, as Android does. */
	static void reply(Activity caller, Activity screen) {
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Taps the row of {@code list} whose text starts with {@code name}. */
	static void tap(ListView list, String name) {
		// Matches on the adapter item's toString with startsWith, so the first row whose text
		// begins with name wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().startsWith(name)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Taps a field of a saved item, then Edit, an action of its popup. */
	static void edit(View field) {
		act(field, R.string.edit_title);
	}

	/** Taps a field of a saved item, then the action of its popup with this title. */
	static void act(View field, int title) {
		field.performClick();
		// The actions come from the latest popup window the application showed, so this must run
		// right after the click that opened it.
		ViewGroup actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < actions.getChildCount(); i++) {
			// Actions are matched by their visible title against the string resource, not by
			// position in the popup.
			if (((TextView) actions.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(field.getContext().getString(title))) {
				actions.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no action " + field.getContext().getString(title));
	}

	/** Types {@code text} into field {@code id} of an editor and taps its Done. */
	static void done(Activity editor, int id, String text) {
		type(editor, id, text);
		menu(editor, 111);
	}

	/** Answers the last dialog with Yes. */
	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted by the button's handler run before the test
		// checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The item of the reloaded vault with this name. */
	static Item item(String name) {
		for (Item i : DataController.getInstance().getItemList()) {
			if (i.getCaption().equals(name)) return i;
		}
		// Returns null when no caption is exactly equal, so a caller's next call on the result
		// throws NullPointerException.
		return null;
	}
}
