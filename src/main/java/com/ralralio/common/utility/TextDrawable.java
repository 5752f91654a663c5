/*
 * Paints a single string in white, anti-aliased and centred both horizontally and vertically
 * within the drawable's bounds. Alpha and the colour filter are passed straight to the paint.
 */
package com.ralralio.common.utility;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class TextDrawable extends Drawable
{

    Paint paint;
    public String text;

    public TextDrawable(String s, float f)
    {
        text = s;
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(f);
        paint.setAntiAlias(true);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
    }

    public final void draw(Canvas canvas)
    {
        Rect rect = getBounds();
        int i = rect.left;
        int j = rect.width();
        int k = rect.top;
        // Baseline offset from the top: half the height minus the midpoint of ascent (negative)
        // and descent. Example: height 100, ascent -28, descent 7 gives 50 + 10.5 = 60.5,
        // truncated to 60, so the glyphs' middle lands near 50.
        int l = (int)((float)(rect.height() / 2) - (paint.descent() + paint.ascent()) / 2.0F);
        // With Align.CENTER, x is the text's centre, not its left edge.
        canvas.drawText(text, i + j / 2, k + l, paint);
    }

    /**
     * Reported as translucent because only the glyphs are painted.
     */
    public final int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    public final void setAlpha(int i)
    {
        paint.setAlpha(i);
    }

    public final void setColorFilter(ColorFilter colorfilter)
    {
        paint.setColorFilter(colorfilter);
    }
}
