/*
 * Empty final class with no members and no behavior.
 */
package com.ralralio.common.utility;

public final class Placeholder {

}
