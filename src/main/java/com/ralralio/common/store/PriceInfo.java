/*
 * Holds one price option built by PublicationUtils.getPriceList; toString yields its display
 * label.
 */
package com.ralralio.common.store;

public final class PriceInfo
{
    public String code;
    public String label;
    public boolean free;

    @Override
    public final String toString() {
        return this.label;
    }
}
