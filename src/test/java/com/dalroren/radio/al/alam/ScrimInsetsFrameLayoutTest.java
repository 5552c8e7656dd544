/*
 * Renders ScrimInsetsFrameLayout into a 40 by 60 bitmap using Robolectric's native graphics. The
 * pixels just inside and just outside each inset edge show that the red foreground covers the
 * inset bands and nothing else.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsFrameLayoutTest {
    /** The window's insets reach the layout, which paints its foreground over those bands only. */
    @Test
    public void drawsTheForegroundInTheInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 40, 60);
        // Insets.of takes left, top, right, bottom: 3, 10, 0 and 5 pixels.
        layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(3, 10, 0, 5)).build());

        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // The bands are rows 0–9, rows 55–59 and columns 0–2. So y = 9, y = 55 and x = 2 are red,
        // while y = 10, x = 3 and (39, 54) are clear, the last because the right inset is 0.
        assertEquals(Color.RED, bitmap.getPixel(20, 9));
        assertEquals(Color.RED, bitmap.getPixel(20, 55));
        assertEquals(Color.RED, bitmap.getPixel(2, 30));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(3, 30));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(20, 10));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(39, 54));
    }
}
