/*
 * Drives code redemption from the account page against the local StoreServer that the base class
 * starts. enterCode logs in, builds AccountActivity, then fills in and confirms the code dialog.
 * The success test follows the started code-bundle activity through download, library install and
 * opening the book. assertRefused checks that a refused code only shows a dialog titled with its
 * message and starts no activity.
 */
package com.ralralio.common.store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralralio.common.R;
import com.ralralio.common.library.BookItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Redeeming a code from the account page, against the stand-in. */
public class TokenTest extends StoreTestBase {
	/**
	 * Set by enterCode, so enterCode must run before any test reads the activities this page
	 * started.
	 */
	AccountActivity account;

	/** The account's "enter a code" button, then the code typed and validated. */
	void enterCode(String code) throws InterruptedException {
		logInDemo();
		account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		account.findViewById(R.id.button_enter_token).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog's click handling, but the store's answer can come later, so
		// callers still poll with waitFor.
		shadowOf(getMainLooper()).idle();
	}

	RalralioCodeBundleViewActivity codeView(Intent intent) throws InterruptedException {
		RalralioCodeBundleViewActivity view = Robolectric.buildActivity(RalralioCodeBundleViewActivity.class, intent).setup().get();
		// Returns only once the download button is visible, so callers can safely click it or read
		// its text.
		waitFor(() -> view.findViewById(R.id.button_download).getVisibility() == View.VISIBLE);
		return view;
	}

	@Test
	public void validCodeIsRedeemedAndItsBookDownloadedThenOpened() throws Exception {
		enterCode("ABCDEFGHIJKL"); // answered invalid, then valid as ABCD.EFGH.IJKL
		waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
		Intent intent = shadowOf(account).getNextStartedActivity();
		// The started intent carries the code in dotted groups of four under the nubookcode extra,
		// even though it was typed without dots.
		assertEquals("ABCD.EFGH.IJKL", intent.getStringExtra("nubookcode"));
		codeView(intent).findViewById(R.id.button_download).performClick();
		installDownload();
		// once in the library, the code's book view opens it
		BookItem book = libraryBook("ralralio.timemachine");
		RalralioCodeBundleViewActivity again = codeView(intent);
		Button open = (Button) again.findViewById(R.id.button_download);
		assertEquals("Open", open.getText().toString());
		open.performClick();
		// Opening hands the started activity the URI of the book's installed file as its data.
		assertEquals(Uri.fromFile(book.location), shadowOf(again).getNextStartedActivity().getData());
	}

	void assertRefused(String code, String title) throws InterruptedException {
		enterCode(code);
		waitFor(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The extra sleep and idle let any late store answer run, so an activity started after the
		// dialog would still make the null check fail.
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(account).getNextStartedActivity());
	}

	@Test
	public void invalidAndExpiredCodesShowTheirMessageOnly() throws Exception {
		assertRefused("WXYZ.WXYZ.WXYZ", "Invalid code");
		assertRefused("OLDC.ODEO.LDCO", "Expired code");
	}
}
