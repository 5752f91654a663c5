/*
 * Checks that the numeric ids in StringIds and LayoutIds reach the intended packaged resources by
 * comparing a string's text, a layout's full resource name and the class of the view it inflates.
 */
package com.ralralio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numeric ids the code reads resources by name the packaged resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void pinnedIdsReadTheirResources() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Ralralio", context.getString(StringIds.app_name));
		assertEquals(context.getPackageName() + ":layout/drawer_list_item", context.getResources().getResourceName(LayoutIds.drawer_list_item));
		// Inflating with a null parent only parses the layout, and its root must be a TextView.
		View view = LayoutInflater.from(context).inflate(LayoutIds.drawer_list_item, null);
		assertTrue(view instanceof TextView);
	}
}
