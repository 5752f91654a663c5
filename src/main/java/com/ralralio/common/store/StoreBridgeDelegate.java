package com.ralralio.common.store;

/**
 * Receives commands from the store web page via StoreWebClient. The "2" methods take no arguments.
 */
public interface StoreBridgeDelegate
{
    int getBundleState2();
    
    void openBook(final String bundleId);
    
    void downloadBundle(final String bundleId);
    
    void showCategory2();
    
    void showPublication2();
}
