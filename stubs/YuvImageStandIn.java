/*
 * Stand-in for YuvImage's native JPEG encoder, which returns false under Robolectric: converts the
 * NV21 picture to ARGB and hands it on to Bitmap.compress. Loaded through robolectric.properties.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class YuvImageStandIn {
    @RealObject private YuvImage real;

    /**
     * Unlike Android, which throws IllegalArgumentException for a quality outside 0 to 100, this
     * stub passes quality on unchecked.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) {
        // YUY2 gives false here, whereas Android encodes it.
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] yuv = real.getYuvData();
        int w = real.getWidth(), h = real.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int lum = yuv[y * w + x] & 0xff;
                int c = w * h + (y / 2) * w + (x & ~1);
                int v = (yuv[c] & 0xff) - 128, u = (yuv[c + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402f * v), g = clamp(lum - 0.344f * u - 0.714f * v), b = clamp(lum + 1.772f * u);
                argb[(y - rect.top) * rect.width() + (x - rect.left)] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
    }

    private static int clamp(float f) { return Math.max(0, Math.min(255, Math.round(f))); }
}
