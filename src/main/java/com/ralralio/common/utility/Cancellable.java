/*
 * Polled to learn whether an operation has been cancelled.
 */
package com.ralralio.common.utility;

public abstract interface Cancellable
{

    public abstract boolean isCancelled();
}
