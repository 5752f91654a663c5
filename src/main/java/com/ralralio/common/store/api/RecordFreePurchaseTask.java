/*
 * Records a free purchase with the purchase info map handed in by StoreApi2.recordFreePurchase.
 */
package com.ralralio.common.store.api;

import java.util.Map;

final class RecordFreePurchaseTask extends RemoteRequest {
	final Map purchaseInfo;
	
	RecordFreePurchaseTask(RemoteCallback rc, Map purchaseInfo) {
		super(rc);
		this.purchaseInfo = purchaseInfo;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.recordFreePurchase(purchaseInfo);
	}
}
