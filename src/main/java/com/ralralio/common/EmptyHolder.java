/*
 * Final class with no members; it holds no state and defines no behaviour.
 */
package com.ralralio.common;

public final class EmptyHolder {
}
