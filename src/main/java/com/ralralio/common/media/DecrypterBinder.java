package com.ralralio.common.media;

import android.os.Binder;

/**
 * Hands a bound client the DecrypterService itself (the service runs in the client's process).
 */
public final class DecrypterBinder extends Binder {
	public final DecrypterService service;

	DecrypterBinder(DecrypterService service) {
		this.service = service;
	}
}
