package com.ralralio.common.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.util.WeakHashMap;

/**
 * Tracked dialog builder.
 */
public final class TrackedAlertDialogBuilder extends AlertDialog.Builder {

	/** Keeps track of hash codes of the owning contexts */
	static WeakHashMap dialogContexts = new WeakHashMap();
		
	/** Context to which this object is bound */
	int contextHash;
	
	/**
	 * Constructor
	 */
	public TrackedAlertDialogBuilder(Context context) {
		super(context);
		contextHash = System.identityHashCode(context);
	}

	/** Dismiss all tracked dialogs that were created using the given context */
	public static void dismissAll(Context context) {
		int ctx = System.identityHashCode(context);
		for (Object o: dialogContexts.keySet()) {
			// Every dialog registered with a context of the same identity hash is dismissed.
			if ((Integer)dialogContexts.get((Dialog)o) == ctx) {
				((Dialog)o).dismiss();
			}
		}
	}
	
	/** Register a new owner */
	public static void register(Context context, Dialog dialog) {
		// Lets dialogs not built by this class take part in dismissAll.
		dialogContexts.put((Dialog)dialog, System.identityHashCode(context));
	}
	
	/* (non-Javadoc)
	 * @see android.app.AlertDialog.Builder#create()
	 */
	@Override
	public final AlertDialog create() {
		AlertDialog dialog = super.create();
		// Values are identity hashes, so the static map keeps no context alive; weak keys drop
		// dialogs once unreferenced.
		dialogContexts.put(dialog, contextHash);
		return dialog;
	}
	
}
