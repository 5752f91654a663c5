/*
 * Menu ids and icons shared by drawing menus, plus the tool state loaded from preferences.
 */
package com.ralralio.common.viewer.annotations;

import com.ralralio.common.DrawableIds;
import com.ralralio.common.ViewIds;

public class AnnotationMenuBase {
	/**
	 * Each id and icon array is indexed by the matching enum ordinal, so its order must follow the
	 * enum's declaration order.
	 */
	public static final int[] toolMenuIds = {
			ViewIds.mitem_marker, ViewIds.mitem_pencil, ViewIds.mitem_corrector, ViewIds.mitem_eraser
	};
	public static final int[] toolIcons = {
			DrawableIds.ic_menu_marker, DrawableIds.ic_menu_pencil, DrawableIds.ic_menu_corrector, DrawableIds.ic_menu_eraser
	};
	public static final int[] lineWidthMenuIds = {
			ViewIds.mitem_linewidth1, ViewIds.mitem_linewidth2, ViewIds.mitem_linewidth3, ViewIds.mitem_linewidth4,
	};
	public static final int[] lineWidthIcons = {
			DrawableIds.button_width_small, DrawableIds.button_width_medium, DrawableIds.button_width_large, DrawableIds.button_width_xlarge
	};
	public static final int[] markerColorMenuIds = {
			ViewIds.mitem_marker_blue, ViewIds.mitem_marker_green, ViewIds.mitem_marker_red, ViewIds.mitem_marker_yellow
	};
	public static final int[] markerColorIcons = {
			DrawableIds.button_color_blue2, DrawableIds.button_color_green2, DrawableIds.button_color_red2, DrawableIds.button_color_yellow2
	};
	public static final int[] pencilColorMenuIds = {
			ViewIds.mitem_pen_black, ViewIds.mitem_pen_blue, ViewIds.mitem_pen_green, ViewIds.mitem_pen_red, ViewIds.mitem_pen_yellow,
	};
	public static final int[] pencilColorIcons = {
			DrawableIds.button_color_black, DrawableIds.button_color_blue, DrawableIds.button_color_green, DrawableIds.button_color_red, DrawableIds.button_color_yellow
	};
	/**
	 * Read once at construction; menu clicks then change it in place.
	 */
	protected HandDrawToolState toolState = HandDrawToolState.loadFromPreferences();

	AnnotationMenuBase() {
	}
}
