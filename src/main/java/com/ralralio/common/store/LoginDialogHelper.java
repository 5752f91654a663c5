/*
 * Builds and shows the chain of login, invalid-login and password-reset dialogs used by the store.
 * Each dialog's listeners hold this helper and call back into its show methods, so control moves
 * between dialogs, with the username and password passed along. Resources read once in the
 * constructor fix the layout, buttons and cancel behaviour. Outcomes are reported through
 * listener, which must be set before login() is called, because that method uses it without a null
 * check.
 */
package com.ralralio.common.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralio.common.BoolResources;
import com.ralralio.common.IntegerIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

public final class LoginDialogHelper {
	/**
	 * The other classes check this for null before using it; login() does not.
	 */
	public StoreDialogListener listener;
	
	Context context;
	
	/**
	 * When non-empty, the password field is hidden and filled with this value, and the reset
	 * option is left out of the invalid-login dialog.
	 */
	String fixedPassword;
	/**
	 * Type 2 keeps the user in the login flow: dialogs ignore outside touches and errors reopen
	 * the login dialog; types 1 and 2 both hide the cancel button.
	 */
	int loginType;
	/**
	 * Picks the email-style login layout, hides the username field in the reset dialog and changes
	 * the titles and messages shown.
	 */
	boolean emailAsLogin;
	
	public LoginDialogHelper(final Context context) {
		this.context = context;
		Resources resources = context.getResources();
		emailAsLogin = resources.getBoolean(BoolResources.email_as_login);
		loginType = resources.getInteger(IntegerIds.login_type);
		fixedPassword = resources.getString(StringIds.fixed_store_password);
	}
	
	/**
	 * A user already logged in gets success without any dialog; with no store connection, failure
	 * is reported and a toast explains that internet is needed.
	 */
	public final void login() {
		if (StoreApi2.hasStoreConnection()) {
			if (StoreApi2.isLoggedIn()) {
				listener.onLoginSuccess();
			} else {
				showLoginDialog(null, null);
			}
		} else {
			listener.onLoginFailure();
			Toast.makeText(context, StringIds.internet_required, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The username and password are applied only after the dialog is shown, by LoginShowListener;
	 * null leaves a field empty.
	 */
	final void showLoginDialog(final String username, final String password) {
		final int viewId = emailAsLogin ? LayoutIds.dialog_login_email : LayoutIds.dialog_login;
		final View dialogView = LayoutInflater.from(context).inflate(viewId, null);
		
		final TextView editUsername = (TextView) dialogView.findViewById(ViewIds.edit_username);
		final TextView editPassword = (TextView) dialogView.findViewById(ViewIds.edit_password);
		
		if (!fixedPassword.isEmpty()) {
			editPassword.setVisibility(View.GONE);
		}
		final LoginClickListener clickListener = new LoginClickListener(this, editUsername, editPassword);
		final TrackedAlertDialogBuilder dialogBuilder = new TrackedAlertDialogBuilder(context);
		
		dialogBuilder.setTitle(StringIds.login_title);
		final String loginMessage = context.getString(StringIds.login_message);
		// An empty message resource means the dialog is shown with a title but no message.
		if (loginMessage.length() > 0) {
			dialogBuilder.setMessage(loginMessage);
		}
		dialogBuilder.setView(dialogView);

		dialogBuilder.setPositiveButton(StringIds.ok, clickListener);

		// Login types 1 and 2 offer no cancel button
		if (loginType != 2 && loginType != 1) {
			dialogBuilder.setNegativeButton(StringIds.cancel, clickListener);
		}
		
		final boolean enableCreateAccountButton =
			Ralralio.getInstance().getResources().getBoolean(BoolResources.enable_create_account);
		
		if (enableCreateAccountButton) {
			dialogBuilder.setNeutralButton(StringIds.create_account, clickListener);
		}
		
		// With retry off, cancelling this dialog always reports failure, even for login type 2.
		dialogBuilder.setOnCancelListener(new LoginCancelListener(this, false, null, null));

		final AlertDialog dialog = dialogBuilder.create();
		
		// Only type 2 stops outside touches from cancelling; the back key can still cancel.
		if (loginType == 2) {
			dialog.setCanceledOnTouchOutside(false);
		}
		// The password view is checked for null before the Done handler is attached.
		if (editPassword != null) {
			editPassword.setOnEditorActionListener(new ImeDoneListener(this, dialog));
		}
		dialog.setOnShowListener(new LoginShowListener(this, username, editUsername, editPassword, password));
		dialog.show();
	}

	/**
	 * A non-empty resend URL switches the offered action from resetting to resending the password,
	 * and that choice labels both the message and the positive button.
	 */
	final void showLoginFailedDialog(final String username, final String password) {
		final InvalidLoginClickListener clickListener = new InvalidLoginClickListener(this, username, password);
		final int urlLen = context.getString(StringIds.url_resend_password).length();
	
		final boolean resend = urlLen > 0;
		final String resetClickTitle = context.getString(resend ? StringIds.resend_password : StringIds.reset_password);
		String invalidLoginMsg = fixedPassword.isEmpty() ?
			context.getString(StringIds.invalid_login_msg, resetClickTitle) :
			context.getString(StringIds.invalid_login_msg_fixed_pass);
		
		// A fixed password takes priority over email login when choosing the title.
		int titleId = StringIds.invalid_login;
		if (!fixedPassword.isEmpty()) {
			titleId = StringIds.invalid_login_email_fixed_pass;
		} else if (emailAsLogin) {
			titleId = StringIds.invalid_login_email;
		}
		
		// Cancelling this dialog goes through LoginCancelListener with retry on, so type 2 returns
		// to the login dialog with the values typed before.
		AlertDialog.Builder builder = new TrackedAlertDialogBuilder(context);
		builder
			.setTitle(titleId)
			.setMessage(invalidLoginMsg)
			.setNegativeButton(StringIds.retry, clickListener)
			.setOnCancelListener(new LoginCancelListener(this, true, username, password));
		// With a fixed password there is nothing to reset, so only the retry button is added.
		if (fixedPassword.isEmpty()) {
			builder.setPositiveButton(resetClickTitle, clickListener);
		}
		final AlertDialog dialog = builder.create();
		if (loginType == 2) {
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.show();
	}

	/**
	 * email is non-null only when the dialog is reopened after a failed send; the show listener
	 * restores it.
	 */
	final void showResetPasswordDialog(final String username, final String email) {
		final String resendUrl = context.getString(StringIds.url_resend_password);
		
		final boolean resend = resendUrl.length() > 0;
		final View dialogView = LayoutInflater.from(context).inflate(LayoutIds.dialog_reset_password, null);
		
		// The username field is hidden whenever only an email is needed: in email-login mode or
		// when resending through the URL.
		if (emailAsLogin || resend) {
			dialogView.findViewById(ViewIds.edit_username).setVisibility(View.GONE);
		}
		final ResetPasswordClickListener clickListener = new ResetPasswordClickListener(this, dialogView, resend, username, email, resendUrl);
	
		// Resend mode takes priority; otherwise the message depends on whether email is the login.
		int messageId = resend ? StringIds.resend_passwd_msg : (emailAsLogin ? StringIds.reset_passwd_msg_email : StringIds.reset_passwd_msg);
		// Cancelling passes the username but no password, so a type 2 retry reopens login with an
		// empty password field.
		final AlertDialog dialog = new TrackedAlertDialogBuilder(context)
			.setTitle(StringIds.reset_passwd_title)
			.setMessage(messageId)
			.setView(dialogView)
			.setPositiveButton(StringIds.send, clickListener)
			.setNegativeButton(StringIds.cancel, clickListener)
			.setOnCancelListener(new LoginCancelListener(this, true, username, null))
			.create();
		
		if (loginType == 2) {
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.setOnShowListener(new ResetPasswordShowListener(this, username, dialogView, email));
		dialog.show();
	}
}
