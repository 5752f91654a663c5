package com.ralralio.common.store;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Serializable because the whole list is stored in the saved instance state. Every field, and
 * every value in m_bookInfo, has to stay serializable.
 */
public class PurchaseInfo implements Serializable
{
		// Purchase id to identify transaction. We should perhaps merge it with the book
		// id in bookinfo map.
	public	String 			m_purchaseId = null;			
		
		// Book id of the purchased book.
		// We should get rid of this because it's also included in bookinfo with key bookid.
	public	String 			m_bookId = null;

		// All information on the book we got from this purchase.
	public  Map 			m_bookInfo = null;
	
		// List of bundle ids available in this purchase.
	public	String[]		m_bundles = null;
	
		// Date this purchase was made.
	public  Date			m_date = null;

	 	// When this bundle expires, if this is not null.
	public	Date			m_expiration = null;
	
		// If m_bookInfo contains bundle info for a subscription.
	public 	boolean			m_subscription = false;
	
	
    /**
     * Changing this makes previously saved state fail to deserialize.
     */
    private static final long serialVersionUID = -6046321441817005861L;	
}
