/*
 * Adds one annotation to a per-page map of annotation lists, keyed by page number, as a single
 * step that can be applied to that map.
 */
package com.ralralio.common.cloud;

import android.util.SparseArray;

import com.ralralio.common.document.TextAnnotation;

import java.util.ArrayList;
import java.util.List;

final class AddAnnotation implements AnnotationOperation {
  final int page;
  final TextAnnotation annotation;
  
  AddAnnotation(int pageNo, TextAnnotation noteToAdd) {
    page = pageNo;
    annotation = noteToAdd;
  }

  /**
   * The page's list is created and stored the first time that page gets an annotation, so later
   * operations on the page find it.
   */
  public final void apply(SparseArray pageList) {
    List annotations = (List)pageList.get(page);
    if(annotations == null) {
      annotations = new ArrayList();
      pageList.put(page, annotations);
    }
    annotations.add(annotation);
  }
}
