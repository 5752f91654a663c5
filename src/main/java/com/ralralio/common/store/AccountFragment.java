/*
 * Account screen fragment that shows the account fields as read-only text or as editable fields,
 * and drives login, account creation, editing and pending downloads through its buttons. The rows
 * live in a table inflated into content_layout in place of the account_info view; each row id maps
 * through keyForId to a field key, which collectAccountInfo and fillAccountInfo use to read and
 * write values. editMode chooses the table layout and the labels set by updateButtons. Values,
 * edit mode, pending downloads and the focused row survive recreation through the instance state.
 */
package com.ralralio.common.store;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralio.common.BoolResources;
import com.ralralio.common.IntegerIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.CollapseAnimation;
import com.ralralio.common.utility.LayoutUtils;
import com.ralralio.common.utility.ViewAnimationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AccountFragment extends Fragment {

	// Pending downloads, saved with the instance state
	String[] pendingDownloads;

	// The fragment is in "edit mode"
	boolean editMode = false;

	// Runnable posted on the main thread while resumed
	Runnable refresher = new AccountRefresher(this);

	/**
	 * Reads every row whose id has a key into a key-to-text map, skipping keyless rows such as the
	 * masked password row. Returns null without an activity or an account_info view, and an empty
	 * map when no row has a key.
	 */
	public static Map collectAccountInfo(Activity activity) {
		Map map = null;
		if (activity != null) {
			ViewGroup infoView = (ViewGroup) activity
					.findViewById(ViewIds.account_info);
			if (infoView != null) {
				map = new HashMap();
				int i = 0;
				for (int n = infoView.getChildCount(); i < n; ++i) {
					View fieldView = infoView.getChildAt(i);
					String key = keyForId(fieldView.getId());
					if (key != null) {
						TextView fieldText = (TextView) fieldView
								.findViewById(ViewIds.row_value);
						map.put(key, fieldText.getText().toString());
					}
				}
			}
		}
		return map;
	}

	/**
	 * Shows an error message at an edit text and focuses it.
	 * 
	 * @param activity
	 *            An activity context
	 * @param field
	 *            The target edit text
	 * @param error
	 *            The error message
	 */
	private static void showFieldError(Activity activity,
			EditText field, String error) {
		// The toast's offsets are the field's horizontal centre and top edge on screen; a
		// 200-pixel wide field at (40, 300) gives offsets (140, 300).
		Toast toast = Toast.makeText(activity, error, Toast.LENGTH_SHORT);

		int[] location = new int[2];
		field.getLocationOnScreen(location);
		toast.setGravity(Gravity.TOP | Gravity.LEFT,
				location[0] + field.getWidth() / 2, location[1]);
		toast.show();
		field.requestFocus();
	}

	/**
	 * Swaps the current account_info table for a fresh one from layout id at the same child index
	 * and with the old layout params, so it keeps its place in content_layout. The new layout must
	 * contain an account_info view, since the next swap and every value lookup search for that id.
	 */
	private void replaceAccountInfoLayout(View accountLayout, int id, Map accountInfo) {
		ViewGroup contentLayout = (ViewGroup) accountLayout
				.findViewById(ViewIds.content_layout);
		ViewGroup accountInfo2 = (ViewGroup) accountLayout
				.findViewById(ViewIds.account_info);
		ViewGroup newTable = (ViewGroup) LayoutInflater.from(accountLayout.getContext()).inflate(id, contentLayout, false);
		// With email as the login, the username row is hidden in each new table.
		if (getResources().getBoolean(BoolResources.email_as_login)) {
			View loginRow = newTable.findViewById(ViewIds.row_username);
			loginRow.setVisibility(View.GONE);
		}
		ViewGroup.LayoutParams lp = accountInfo2.getLayoutParams();
		int idx = contentLayout.indexOfChild(accountInfo2);
		contentLayout.removeView(accountInfo2);
		newTable.setLayoutParams(lp);
		contentLayout.addView(newTable, idx);

		if (accountInfo != null)
			fillAccountInfo(accountLayout, accountInfo);
	}

	/**
	 * Writes values into rows by key. The masked password row shows one asterisk per character of
	 * the session pair's second value, so an 8-character value shows eight stars, or nothing when
	 * null. Keys missing from values fall back to the pair: password rows take its second value,
	 * the username row its first; other rows keep their text.
	 */
	static void fillAccountInfo(View accountLayout, Map values) {
		ViewGroup infoView = (ViewGroup) accountLayout
				.findViewById(ViewIds.account_info);
		Pair session = StoreApi2.getSessionPair();
		int i = 0;
		for (int n = infoView.getChildCount(); i < n; ++i) {
			View childI = infoView.getChildAt(i);
			int childId = childI.getId();
			if (childId == ViewIds.row_fake_password) {
				TextView passwordLabel = (TextView) childI
						.findViewById(ViewIds.row_value);
				if (session.second == null) {
					passwordLabel.setText(null);
				} else {
					passwordLabel.setText(org.apache.commons.lang3.StringUtils
							.repeat('*', ((String) session.second).length()));
				}
			} else {
				String key = keyForId(childI.getId());
				if (key != null) {
					TextView text = (TextView) childI
							.findViewById(ViewIds.row_value);
					String value = (String) values.get(key);
					if (value != null) {
						text.setText(value);
					} else if (childId == ViewIds.row_password
							|| childId == ViewIds.row_confirm_password) {
						text.setText((CharSequence) session.second);
					} else if (childId == ViewIds.row_username) {
						text.setText((CharSequence) session.first);
					}
				}
			}
		}

	}

	/**
	 * Runs only when a notification URL exists for the server mode; the task gets the URL, the
	 * event name and the token.
	 */
	public static void notifyNewAccount(String externalAuthToken) {
		String url = getAccountNotifUrl();
		if (url != null) {
			NbLoginTask nlt = new NbLoginTask();
			nlt.execute(new String[] { url, "newAccountCreated", externalAuthToken });
		}
	}

	/**
	 * Unknown ids log an error and give null; the masked password row gives null without logging.
	 */
	private static String keyForId(int id) {
		String result = null;
		if (id == ViewIds.row_email)
			result = "email";
		else if (id == ViewIds.row_title)
			result = "title";
		else if (id == ViewIds.row_first_name)
			result = "first_name";
		else if (id == ViewIds.row_last_name)
			result = "last_name";
		else if (id == ViewIds.row_password)
			result = "password";
		else if (id == ViewIds.row_confirm_password)
			result = "password2";
		else if (id == ViewIds.row_username)
			result = "login";
		else if (id != ViewIds.row_fake_password)
			Log.e("Ralralio", "You need to update getKeyForId()!");
		return result;
	}

	public static void notifyAccountModified(String accountId) {
		String url = getAccountNotifUrl();
		if (url != null) {
			NbLoginTask nlt = new NbLoginTask();
			nlt.execute(new String[] { url, "accountModified", accountId });
		}
	}

	/**
	 * Expects the editable table, since each row value is cast to EditText. Stops at the first
	 * empty field whose hint equals the mandatory string and shows a toast naming its label
	 * without the trailing colon, so "Email :" becomes "Email". Passwords are compared only when
	 * every mandatory field is filled and both password rows exist.
	 */
	public static boolean validateFields(Activity activity) {

		boolean valid = true;

		ViewGroup infoView = (ViewGroup) activity
				.findViewById(ViewIds.account_info);
		EditText comparePasswordField = null;
		String comparePasswordValue = null;
		int i = 0;

		boolean useemail = activity.getResources().getBoolean(
				BoolResources.email_as_login);

		for (int n = infoView.getChildCount(); i < n; ++i) {
			View childI = infoView.getChildAt(i);

			// The username row is not validated when the email is the login
			if (useemail && childI.getId() == ViewIds.row_username)
				continue;

			EditText fieldText = (EditText) childI.findViewById(ViewIds.row_value);
			String text = fieldText.getText().toString();

			if (text.isEmpty() // text is empty
					&& activity.getString(StringIds.mandatory).equals(String.valueOf(fieldText.getHint())) /// text is mandatory
			) {
				TextView labelText = (TextView) childI.findViewById(ViewIds.row_label);
				String label = labelText.getText().toString().trim();
				if (label.endsWith(":")) {
					label = label.substring(0, label.length() - 1).trim();
				}

				showFieldError(activity, fieldText,
						activity.getString(StringIds.field_required, label));
				valid = false;
				break;
			} else if (childI.getId() == ViewIds.row_password) {
				comparePasswordValue = text;
			} else if (childI.getId() == ViewIds.row_confirm_password) {
				comparePasswordField = fieldText;
			}
		}

		if (valid && comparePasswordValue != null && comparePasswordField != null
				&& !comparePasswordValue.equals(comparePasswordField.getText().toString())) {
			showFieldError(activity, comparePasswordField,
					activity.getString(StringIds.confirm_password_not_match));
			valid = false;
		}
		return valid;
	}

	/**
	 * The serverMode preference defaults to beta on debuggable builds and to the production string
	 * otherwise; an empty URL becomes null so callers skip the notification.
	 */
	private static String getAccountNotifUrl() {
		String url = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
		String mode = prefs.getString("serverMode", Ralralio.getInstance().isDebuggable() ? "beta" : "");
		if (mode.equals("dev")) {
			url = Ralralio.getInstance().getString(StringIds.url_account_notif_dev);
		} else if (mode.equals("beta")) {
			url = Ralralio.getInstance().getString(StringIds.url_account_notif_beta);
		} else {
			url = Ralralio.getInstance().getString(StringIds.url_account_notif);
		}
		if (url == null || url.isEmpty()) {
			url = null;
		}
		return url;
	}

	// Initialisation de l'interface graphique
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(LayoutIds.account_fragment, container, false);

		Button button = (Button) view.findViewById(ViewIds.button_connect);
		button.setOnClickListener(new AccountLoginClickListener(this));

		button = (Button) view.findViewById(ViewIds.button_create);
		button.setOnClickListener(new AccountSignInClickListener(this));

		button = (Button) view.findViewById(ViewIds.button_pending_downloads);
		button.setOnClickListener(new PendingDownloadClickListener(this));

		button = (Button) view.findViewById(ViewIds.button_purchase_history);
		// Publication type 1 only relabels the button; the listener is the same.
		if (getResources().getInteger(IntegerIds.publication_type) == 1) {
			button.setText(StringIds.publications);
		}
		button.setOnClickListener(new MagazineHistoryClickListener(this));

		if (getResources().getBoolean(BoolResources.mod_nubookcode)) {
			View button20 = view.findViewById(ViewIds.button_enter_token);
			button20.setVisibility(View.VISIBLE);
			button20.setOnClickListener(new SupportClickListener(this));
		}

		// Restore state
		if (savedInstanceState != null) {

			pendingDownloads = savedInstanceState.getStringArray("pending_downloads");

			editMode = savedInstanceState.getBoolean("EditMode");
		}

		// The restored editMode decides which table replaces the inflated account_info, and saved
		// values are filled afterwards into the new rows.
		replaceAccountInfoLayout(view,
				editMode ? LayoutIds.account_info_editable : LayoutIds.account_info_readonly,
				null);
		if (savedInstanceState != null) {
			Map info2 = (Map) savedInstanceState.getSerializable("AccountInfo");
			if (info2 != null)
				fillAccountInfo(view, info2);
			// The saved id is of a row layout, so its row_value child is the field that gets focus
			// back.
			View focusedRow = view.findViewById(savedInstanceState.getInt("CurrentFocus"));
			if (focusedRow != null)
				ViewAnimationUtils.focusView(focusedRow
						.findViewById(ViewIds.row_value));
		}

		return view;
	}

	@Override
	public final void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		bundle.putStringArray("pending_downloads", pendingDownloads);

		bundle.putBoolean("EditMode", editMode);

		// Values and focus are saved only while attached to an activity, since both are read from
		// its views.
		Activity activity = this.getActivity();
		if (activity != null) {
			bundle.putSerializable("AccountInfo",
					(Serializable) collectAccountInfo(activity));

			// Save the row of the focused field
			View focused = activity.getWindow().getCurrentFocus();
			// Only an EditText directly inside a LinearLayout row is recorded, matching how
			// onCreateView restores it.
			if (focused != null && focused instanceof EditText) {
				ViewParent p = focused.getParent();
				if (p != null && p instanceof LinearLayout)
					bundle.putInt("CurrentFocus", ((View) p).getId());
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		// When editing an existing account, the login field, email or username per email_as_login,
		// is made unfocusable and grey so it cannot be typed into.
		if (editMode && StoreApi2.isLoggedIn()) {
			boolean useemail = getResources().getBoolean(
					BoolResources.email_as_login);
			View emailrow = getView()
					.findViewById(useemail ? ViewIds.row_email
							: ViewIds.row_username);
			EditText editext = (EditText) emailrow
					.findViewById(ViewIds.row_value);
			editext.setFocusable(false);
			editext.setTextColor(Color.rgb(85, 85, 85));
		}

	}

	/**
	 * The refresher posted here is cancelled in onPause.
	 */
	@Override
	public final void onStart() {
		super.onStart();
		updateButtons();
		Ralralio.postOnMainThread(refresher);
	}

	@Override
	public final void onPause() {
		Ralralio.cancelOnMainThread(refresher);
		super.onPause();
	}

	/**
	 * Logged in gives Cancel/Done while editing and Disconnect/Edit otherwise; logged out gives
	 * Cancel/Submit or Connect/Create. Logged out also disables both lower buttons, resets the
	 * downloads label and, outside edit mode, collapses visible content over 300 ms. Logged in
	 * leaves the downloads button as refreshPendingDownloads set it.
	 */
	final void updateButtons() {
		View root = getView();

		Button downloadsButton = (Button) root
				.findViewById(ViewIds.button_pending_downloads);
		Button loginButton = (Button) root
				.findViewById(ViewIds.button_connect);
		Button createButton = (Button) root
				.findViewById(ViewIds.button_create);
		Button purchasesButton = (Button) root
				.findViewById(ViewIds.button_purchase_history);

		if (!getResources().getBoolean(
				BoolResources.enable_create_account)) {
			createButton.setVisibility(View.GONE);
		}

		if (StoreApi2.isLoggedIn()) {
			if (editMode) {
				loginButton.setText(StringIds.cancel);
				createButton.setText(StringIds.done);
			} else {
				loginButton.setText(StringIds.disconnect);
				createButton.setText(StringIds.edit);
			}

			purchasesButton.setEnabled(true);

			// Clear focus
			LayoutUtils.clearFocus(root.findViewById(ViewIds.content_layout));

		} else {
			if (editMode) {
				loginButton.setText(StringIds.cancel);
				createButton.setText(StringIds.submit);
				LayoutUtils.clearFocus(root.findViewById(ViewIds.content_layout));
			} else {
				loginButton.setText(StringIds.connect);
				createButton.setText(StringIds.create);

				// Collapse the content layout
				View layout = root.findViewById(ViewIds.content_layout);
				if (layout.getVisibility() != View.GONE) {
					int h = layout.getMeasuredHeight();
					Animation anim = new CollapseAnimation(layout, h);
					anim.setDuration(300L);
					layout.startAnimation(anim);
				}
			}

			purchasesButton.setEnabled(false);
			downloadsButton.setEnabled(false);
			downloadsButton.setText(StringIds.pending_downloads);
		}

		purchasesButton.invalidate();
		downloadsButton.invalidate();
	}

	/**
	 * The button stays disabled with its default label unless the connection is full, in which
	 * case PendingDownloadsCallback receives the fetched downloads with this button.
	 */
	final void refreshPendingDownloads() {
		Button downloadsButton = (Button) getView()
				.findViewById(ViewIds.button_pending_downloads);

		downloadsButton.setEnabled(false);
		downloadsButton.setText(StringIds.pending_downloads);

		if (StoreApi2.isFullyConnected())
			PurchaseSyncChecker.fetchDownloads(new PendingDownloadsCallback(
					this, downloadsButton));
	}

	final void startLogin() {
		LoginDialogHelper helper = new LoginDialogHelper(this.getActivity());
		helper.listener = new AccountStateListener(this);
		helper.login();
	}

	/**
	 * editMode is set first so resetAccount's updateButtons picks the editing labels. Read-only
	 * values are collected before the swap and carried into the editable rows, then the first
	 * row's field is focused.
	 */
	final void enterEditMode() {
		if (!editMode) {
			editMode = true;

			View root = getView();
			replaceAccountInfoLayout(root, LayoutIds.account_info_editable,
					collectAccountInfo(this.getActivity()));
			resetAccount();

			// Focus the first field
			ViewGroup infoView = (ViewGroup) root
					.findViewById(ViewIds.account_info);
			ViewAnimationUtils.focusView(infoView.getChildAt(0)
					.findViewById(ViewIds.row_value));

			if (editMode && StoreApi2.isLoggedIn()) {
				boolean useemail = getResources().getBoolean(
						BoolResources.email_as_login);
				View emailrow = root
						.findViewById(useemail ? ViewIds.row_email
								: ViewIds.row_username);
				EditText editext = (EditText) emailrow
						.findViewById(ViewIds.row_value);
				editext.setFocusable(false);
				editext.setTextColor(Color.rgb(85, 85, 85));
			}
		}
	}

	/**
	 * Focus moves to the table so the keyboard is hidden through the window's focused view; the
	 * read-only table then replaces the editable one unfilled, logged-in users get values fetched
	 * again, and editMode is cleared before updateButtons so the normal labels show.
	 */
	final void exitEditMode() {
		if (editMode) {
			Activity activity = this.getActivity();
			if (activity != null) {
				View root = getView();
				if (root != null) {
					root.findViewById(ViewIds.account_info).requestFocus();
					// Hide the virtual keyboard
					View focused = activity.getWindow().getCurrentFocus();
					if (focused != null) {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focused.getWindowToken(),
								0);
					}

					// Replace the EditTexts with static text views
					replaceAccountInfoLayout(root,
							LayoutIds.account_info_readonly, null);

					if (StoreApi2.isLoggedIn())
						fetchAccountInfo();
					editMode = false;
					updateButtons();
				}
			}
		}
	}

	final void fetchAccountInfo() {
		StoreApi2.getUserInfo(new AccountInfoCallback(this));
	}

	/**
	 * Once logged in, or to fill in a new account: the content that updateButtons collapsed while
	 * logged out is shown again.
	 */
	final void resetAccount() {
		View layout = getView().findViewById(ViewIds.content_layout);
		// Height and visibility are both reset so the content shows at its full wrapped size
		// whatever state it was left in.
		layout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layout.setVisibility(View.VISIBLE);
		updateButtons();
	}

	/**
	 * After an account was created and logged in: leaves the form for the account's own values.
	 */
	final void refresh() {
		exitEditMode();
		refreshPendingDownloads();
	}

	/** Values being edited are kept; otherwise they are fetched again. */
	final void showLoggedIn() {
		resetAccount();
		if (!editMode)
			fetchAccountInfo();
	}

	final void showLoggedOut() {
		// Dropped on logout so the next account's saved state does not carry them.
		pendingDownloads = null;
		updateButtons();
	}
}
