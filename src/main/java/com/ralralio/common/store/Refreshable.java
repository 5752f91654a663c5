/*
 * Single-method interface for objects that can be asked to refresh.
 */
package com.ralralio.common.store;

public interface Refreshable
{
    void refresh();
}
