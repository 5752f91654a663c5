/*
 * Sends a password-resend request to a configured URL off the UI thread and then shows the
 * outcome. doInBackground returns null for success or an error message. onPostExecute turns that
 * into a "password sent" dialog, whose OK button returns to login, or an error dialog, whose
 * dismissal reopens the reset dialog. The two listener classes reach back into this task's helper,
 * username and email fields.
 */
package com.ralralio.common.store;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralralio.common.StringIds;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class PasswordResetTask extends AsyncTask {
	final LoginDialogHelper helper;
	final String email;
	final String username;
	
	PasswordResetTask(final LoginDialogHelper helper, final String email, final String username) {
		this.helper = helper;
		this.email = email;
		this.username = username;
	}
	
	/**
	 * Only resendUrl[0] is used; it is a format pattern taking the device language and the email,
	 * in that order.
	 */
	private String sendResetRequest(final String... resendUrl) {
		String errorMsg = null;
		final String url = String.format(Locale.US, resendUrl[0], Locale.getDefault().getLanguage(), Uri.encode(email));
		
		final HttpClient client = new DefaultHttpClient();
		try {
			final HttpGet get = new HttpGet(url);
			final HttpResponse response = client.execute(get);
			
			// Any status other than SC_OK, other 2xx codes included, counts as failure.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				errorMsg = response.getStatusLine().getReasonPhrase();
			}
		} catch (final Exception ex) {
			errorMsg = ex.getLocalizedMessage();
			if (errorMsg == null) {
				errorMsg = helper.context.getString(StringIds.unknown_network_error);
			}
		} finally {
			// The client is shut down on success and on failure alike.
			client.getConnectionManager().shutdown();
		}
		// Null is the success signal that onPostExecute tests.
		return errorMsg;
	}
	
	@Override
	protected final Object doInBackground(final Object[] params) {
		return sendResetRequest((String[]) params);
	}
	
	@Override
	protected final void onPostExecute(final Object result) {
		final String errorMsg = (String) result;
		// Cancelling the success dialog returns to login through LoginCancelListener with retry
		// on, without a password.
		if (errorMsg == null) {
			new TrackedAlertDialogBuilder(helper.context)
				.setMessage(StringIds.your_password_has_been_sent)
				.setPositiveButton(StringIds.ok, new PasswordSentClickListener(this))
				.setOnCancelListener(new LoginCancelListener(helper, true, username, null))
				.show();
		} else {
			// The OK button has no click listener; dismissal by any means reopens the reset dialog
			// with the same username and email.
			final AlertDialog alertDialog = new TrackedAlertDialogBuilder(helper.context)
				.setMessage(errorMsg)
				.setPositiveButton(StringIds.ok, null)
				.create();
			
			alertDialog.setOnDismissListener(new PasswordSentDismissListener(this));
			alertDialog.show();
		}
	}
}
