/*
 * Callbacks the drawing session uses to store or clear page annotations and report its end.
 */
package com.ralralio.common.viewer.annotations;

public interface AnnotationCallbacks {
	void saveAnnotation(int pageIndex, byte[] data);

	void clearAnnotations();

	void onFinished();
}
