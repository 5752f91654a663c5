/*
 * Declares a two-argument boolean test that implementations supply, such as an ordering check.
 */
package com.ralralio.common.utility;

public interface BinaryPredicate {

	public boolean test(final Object operandA, final Object operandB);

}
