/*
 * Exercises the account screen under Robolectric against the test server: creating an account, the
 * form's validation toasts, the failed-login and password-reset dialogs, editing account info and
 * logging out. A fresh AccountActivity is set up before every test. click, fill and row reach
 * buttons, and the row_value text view inside each form row, by resource id, while logIn drives
 * the connect dialog. Server answers arrive asynchronously, so tests wait on conditions, and
 * rowsShown advances the main looper past the collapse before it reads visibility.
 */
package com.ralralio.common.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralralio.common.R;
import com.ralralio.common.store.api.StoreApi2;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account page (AccountActivity with AccountFragment) and the login dialogs, against the stand-in. */
public class AccountTest extends StoreTestBase {
	AccountActivity activity;

	@Before
	public void openAccount() {
		// setup() runs create, start and resume, so every view exists when a test begins.
		activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
	}

	void click(int buttonId) {
		activity.findViewById(buttonId).performClick();
	}

	/** Sets the value of a row of the account form. */
	void fill(int rowId, String value) {
		((TextView) activity.findViewById(rowId).findViewById(R.id.row_value)).setText(value);
	}

	String row(int rowId) {
		return ((TextView) activity.findViewById(rowId).findViewById(R.id.row_value)).getText().toString();
	}

	/** Connect, then the login dialog with these credentials; answers the dialog shown next. */
	AlertDialog logIn(String login, String password) throws InterruptedException {
		// button_connect opens the login dialog, which then becomes the latest AlertDialog.
		click(R.id.button_connect);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.edit_username)).setText(login);
		((TextView) dialog.findViewById(R.id.edit_password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for either outcome: a successful login, or a different dialog replacing this one,
		// as the invalid-login dialog does. The method returns whichever dialog is latest at that
		// point.
		waitFor(() -> StoreApi2.isLoggedIn() || ShadowAlertDialog.getLatestAlertDialog() != dialog);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Whether the account rows are on screen (the logged-out screen collapses them). */
	boolean rowsShown() {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // the collapse takes 300 ms
		return activity.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE;
	}

	@Test
	public void createdAccountIsLoggedIn() throws Exception {
		// The logged-out screen starts collapsed. The first Create click only expands the form,
		// and the second click sends it.
		assertFalse(rowsShown());
		click(R.id.button_create);
		assertTrue(rowsShown());
		fill(R.id.row_username, "reader");
		fill(R.id.row_email, "reader@ralralio.test");
		fill(R.id.row_last_name, "Reader");
		fill(R.id.row_password, "secret");
		fill(R.id.row_confirm_password, "secret");
		click(R.id.button_create);
		// Waits until the user is logged in and the email row has been refilled with the server's
		// value.
		waitFor(() -> StoreApi2.isLoggedIn() && row(R.id.row_email).equals("reader@ralralio.test"));
		assertEquals("reader", StoreApi2.getSessionPair().first);
		// accountExists answers yes only when the server holds this login with this password.
		assertEquals("yes", server.accountExists("reader", "secret"));
		assertTrue(rowsShown());
	}

	@Test
	public void formWithEmptyRequiredFieldOrUnequalPasswordsIsNotSent() throws Exception {
		click(R.id.button_create);
		fill(R.id.row_username, "reader");
		fill(R.id.row_password, "secret");
		fill(R.id.row_confirm_password, "secret");
		click(R.id.button_create);
		// The email check comes before the password comparison. The first send lacks an email; the
		// second supplies one but breaks the confirmation.
		assertEquals("E-mail is required.", ShadowToast.getTextOfLatestToast());
		fill(R.id.row_email, "reader@ralralio.test");
		fill(R.id.row_confirm_password, "other");
		click(R.id.button_create);
		assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
		// Gives a request, had one been sent, time to reach the server before the check below.
		Thread.sleep(300);
		try {
			// An unknown login makes accountExists throw, which is the passing case; a normal
			// return means the account was created.
			server.accountExists("reader", "secret");
			fail("the form was sent");
		} catch (RuntimeException unknownLogin) {
		}
	}

	@Test
	public void wrongPasswordShowsInvalidLogin() throws Exception {
		AlertDialog dialog = logIn("demo", "wrong");
		assertFalse(StoreApi2.isLoggedIn());
		// The invalid-login dialog's title is read through its shadow.
		assertEquals("Invalid login", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void passwordResetReachesServer() throws Exception {
		logIn("demo", "wrong").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Resend password"
		// Runs the main looper so the reset dialog opened by the click is shown and becomes the
		// latest dialog.
		shadowOf(getMainLooper()).idle();
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) reset.findViewById(R.id.edit_email)).setText("demo@ralralio.test");
		reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// passwordResets holds the emails for which the server received reset requests.
		waitFor(() -> server.passwordResets.contains("demo@ralralio.test"));
	}

	@Test
	public void editedInfoIsSavedAndShown() throws Exception {
		logIn("demo", "demo123");
		waitFor(() -> row(R.id.row_email).equals("demo@ralralio.test"));
		click(R.id.button_create); // Edit
		// Only the last name changes. The same button toggles between Edit and Done, and while
		// editing each row_value is an EditText, so the wait below needs the row to be read-only
		// again and to show the new value.
		fill(R.id.row_last_name, "Lector");
		click(R.id.button_create); // Done
		// read back from the server into the read-only rows
		waitFor(() -> !(activity.findViewById(R.id.row_last_name).findViewById(R.id.row_value) instanceof EditText)
				&& row(R.id.row_last_name).equals("Lector"));
	}

	@Test
	public void logOutClearsAccount() throws Exception {
		logIn("demo", "demo123");
		// Waits until the account info has loaded before disconnecting.
		waitFor(() -> row(R.id.row_email).equals("demo@ralralio.test"));
		click(R.id.button_connect); // Disconnect
		// Disconnecting takes effect at once: the login state and the rows are cleared without any
		// wait.
		assertFalse(StoreApi2.isLoggedIn());
		assertEquals("", row(R.id.row_email));
		Thread.sleep(300); // a store call made now would have answered (not logged in: a toast)
		assertFalse(rowsShown());
		// The buttons return to their logged-out labels, and purchase history is disabled.
		assertEquals("Connect", ((TextView) activity.findViewById(R.id.button_connect)).getText().toString());
		assertEquals("Create", ((TextView) activity.findViewById(R.id.button_create)).getText().toString());
		assertFalse(activity.findViewById(R.id.button_purchase_history).isEnabled());
		assertNull(ShadowToast.getLatestToast());
	}
}
