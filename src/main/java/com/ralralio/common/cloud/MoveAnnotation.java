/*
 * Moves one annotation from one page's list to another's in the per-page annotation map, as an
 * applicable operation.
 */
package com.ralralio.common.cloud;

import android.util.SparseArray;

import com.ralralio.common.document.TextAnnotation;

import java.util.ArrayList;
import java.util.List;

final class MoveAnnotation implements AnnotationOperation {
  final int fromPage;
  final TextAnnotation annotation;
  final int toPage;
  
  MoveAnnotation(int srcPage, TextAnnotation noteToMove, int dstPage) {
    fromPage = srcPage;
    annotation = noteToMove;
    toPage = dstPage;
  }

  /**
   * Nothing happens when the source page has no list. Otherwise the annotation is appended to the
   * destination list, created on demand, whether or not remove found it in the source. Remove
   * matches by equals, which TextAnnotation does not override, so only the same object is removed.
   */
  public final void apply(SparseArray pageList) {
    List srcList = (List)pageList.get(fromPage);
    if(srcList != null) {
      srcList.remove(annotation);
      List dstList = (List)pageList.get(toPage);
      if(dstList == null) {
        dstList = new ArrayList();
        pageList.put(toPage, dstList);
      }
      dstList.add(annotation);
    }
  }
}
