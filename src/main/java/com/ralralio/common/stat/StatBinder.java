/*
 * Hands a bound client the StatService instance that created this binder.
 */
package com.ralralio.common.stat;

import android.os.Binder;

public final class StatBinder extends Binder {
	final StatService service;

	public StatBinder(StatService service) {
		this.service = service;
	}
}
