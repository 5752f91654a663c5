package com.ralralio.common.store;

/**
 * Receives commands from the store web page via StoreWebClient. getBundleState2 takes no argument.
 */
public interface StoreBridgeDelegate
{
    int getBundleState2();
    
    void openBook(final String bundleId);
    
    void downloadBundle(final String bundleId);
    
    void showCategory2(final String categoryId);
    
    void showPublication2(final String bundleId);
}
