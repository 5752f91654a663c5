/*
 * Single-method interface reporting whether its implementer is ready.
 */
package com.ralralio.common.store;

public interface ReadyCheck
{
    boolean isReady();
}
