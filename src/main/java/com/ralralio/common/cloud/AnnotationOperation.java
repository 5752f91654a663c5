/*
 * One change that can be applied to a map of per-page annotation lists.
 */
package com.ralralio.common.cloud;

import android.util.SparseArray;

interface AnnotationOperation {
  void apply(SparseArray pageList);
}
