/*
 * Releases the PDF player view when clicked; PdfPlayerView attaches it to its close button.
 */
package com.ralralio.common.media;

import android.view.View;

final class CloseClickListener2 implements View.OnClickListener {

	final PdfPlayerView owner;

	CloseClickListener2(PdfPlayerView pdfPlayerView) {
		owner = pdfPlayerView;
	}

	@Override
	public final void onClick(View v) {
		owner.release();
	}
}
