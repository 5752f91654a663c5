/*
 * A focusable, wrap-content popup with a dropdown panel background. Its width is sized so the
 * content area matches a dimension resource. The background's nine-patch padding is measured once
 * in the constructor and added to both sides of each width set through setPopupWidth.
 */
package com.ralralio.common.utility;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ralralio.common.DimensionResources;
import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;

public final class DropdownPopup extends PopupWindow
{

    /**
     * Stays zero on every side when the background is not a NinePatchDrawable.
     */
    public Rect padding;

    public DropdownPopup(Context context)
    {
        super(context);
        padding = new Rect();
        Drawable drawable = context.getResources().getDrawable(DrawableIds.abc_menu_dropdown_panel_holo_dark);
        if(drawable instanceof NinePatchDrawable)
            ((NinePatchDrawable)drawable).getPadding(padding);
        setPopupWidth(DimensionResources.popover_width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(drawable);
        setFocusable(true);
    }

    /**
     * i is a dimension resource id, not pixels. Example: padding of 8 on the left and right with a
     * 240 px dimension gives a 256 px window.
     */
    public final void setPopupWidth(int i)
    {
        super.setWidth(padding.left + Ralralio.getInstance().getResources().getDimensionPixelSize(i) + padding.right);
    }
}
