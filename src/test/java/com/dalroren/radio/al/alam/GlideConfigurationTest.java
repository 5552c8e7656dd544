/*
 * Checks that the app's Glide setup makes Glide decode bitmaps as ARGB_8888. An 8×8 blue bitmap is
 * compressed to JPEG in memory and loaded through Glide into a SimpleTarget that records either
 * the bitmap or the failure. The test then idles the main looper until one of them arrives and
 * asserts the decoded configuration.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {
    private Bitmap loaded;
    private Exception failure;

    /**
     * Glide reads the module from the manifest when it starts. Without it, Glide 3 decodes an
     * image without alpha, such as a JPEG, as RGB_565.
     */
    @Test
    public void glideDecodesAsArgb8888() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // Disk caching is off, so the bytes are decoded on every run; the target requests the
        // image's own 8×8 size.
        Glide.with(context).load(jpeg.toByteArray()).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                loaded = bitmap;
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                failure = e;
            }
        });
        // At most 2000 rounds of 10 ms, about 20 s; Glide delivers its result on the main thread,
        // so the looper has to be idled for either callback to run.
        for (int i = 0; i < 2000 && loaded == null && failure == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNull(failure);
        assertEquals(Bitmap.Config.ARGB_8888, loaded.getConfig());
    }
}
