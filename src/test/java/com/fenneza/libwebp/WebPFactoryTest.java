/*
 * Round-trips a small bitmap through the native WebP encoder and decoder and checks the size and
 * the colours. It also checks that bytes that are not WebP decode to null.
 */
package com.fenneza.libwebp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenneza.app.AppRun;

import org.junit.Test;

public class WebPFactoryTest extends AppRun {
    @Test
    public void encodedBitmapDecodesToTheSameSizeAndCloseColours() {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        bitmap.setPixel(0, 0, 0xFFFF0000);
        byte[] webp = WebPFactory.nativeEncodeBitmap(bitmap, 90);
        // A WebP file is a RIFF container, so its first four bytes spell RIFF.
        assertEquals("RIFF", new String(webp, 0, 4));

        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap decoded = WebPFactory.nativeDecodeByteArray(webp, opts);
        assertEquals(8, decoded.getWidth());
        assertEquals(6, decoded.getHeight());
        // The decoder also fills the size fields of the options it is given.
        assertEquals(8, opts.outWidth);
        assertEquals(6, opts.outHeight);
        // Pixel (5,4) lies away from the red pixel at (0,0), so it should keep the fill colour
        // after lossy quality-90 coding.
        int colour = decoded.getPixel(5, 4);
        for (int shift = 0; shift < 32; shift += 8) {
            // Each 8-bit channel (alpha, red, green and blue at shifts 24, 16, 8 and 0) may differ
            // by at most 11. For example, at shift 8 the expected 0x66 is 102, so green must
            // decode to between 91 and 113.
            assertTrue(Math.abs((colour >>> shift & 0xFF) - (0xFF3366CC >>> shift & 0xFF)) < 12);
        }
    }

    @Test
    public void bytesThatAreNotWebpDecodeToNull() {
        assertNull(WebPFactory.nativeDecodeByteArray("not a webp image".getBytes(), null));
    }
}
