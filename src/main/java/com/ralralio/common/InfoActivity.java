/*
 * Shows a full-screen info page with no action bar, showing the installed version read from the
 * package manager. Empty slogan and link views are hidden, and click listeners are attached to the
 * address, the two link rows, the powered-by view and the banner.
 */
package com.ralralio.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralralio.common.utility.BaseActivity;

/**
 * Activity that presents information about the app
 *
 */
@SuppressWarnings("javadoc")
public class InfoActivity extends BaseActivity {
	private void setupLinkView(int id) {
		TextView text = (TextView) findViewById(id);
		if (text.getText().length() > 0) {
			final String uriStr = text.getText().toString();
			if (uriStr.startsWith("mailto:"))
				text.setText(uriStr.substring(7));
			else if (uriStr.startsWith("http://"))
				text.setText(uriStr.substring(7));
			text.setOnClickListener(new LinkClickListener(this, uriStr));
		} else {
			text.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getSupportActionBar().hide();

		setContentView(LayoutIds.app_info_view);

		PackageInfo packageInfo = null;
		try {
			PackageManager pm = getPackageManager();
			packageInfo = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.wtf("InfoActivity - getPackageInfo", ex);
		}

		((TextView) findViewById(ViewIds.text_version)).setText(getString(StringIds.app_version)+ " "
				+ packageInfo.versionName + "." + packageInfo.versionCode);

		TextView text;

		text = (TextView) findViewById(ViewIds.slogan);
		if (text.getText().length() == 0) {
			text.setVisibility(View.GONE);
		}

		TextView addressText = (TextView) findViewById(ViewIds.button_address);
		final String mapAddress = getString(StringIds.appinfo_map_address);
		// With no map address, no click listener is attached and the text is only recolored white.
		if (mapAddress.isEmpty()) {
			addressText.setTextColor(Color.WHITE);
		} else {
			addressText.setOnClickListener(new UriClickListener(this, mapAddress));
		}

		setupLinkView(ViewIds.button_url_1);
		setupLinkView(ViewIds.button_url_2);
		findViewById(ViewIds.button_powered_by).setOnClickListener(new PoweredByClickListener(this));
		findViewById(ViewIds.button_main_banner).setOnClickListener(new SecretClickListener(this));
	}
}
