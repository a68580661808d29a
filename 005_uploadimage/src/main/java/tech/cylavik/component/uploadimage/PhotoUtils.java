package tech.cylavik.component.uploadimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image helpers for the upload: a portrait image larger than 1080x1920, or a landscape one larger
 * than 1920x1080, is scaled down to fit and saved as JPEG; any other is copied as it is.
 */
public class PhotoUtils {

    private static final int MAX_LONG_SIDE = 1920;
    private static final int MAX_SHORT_SIDE = 1080;
    private static final int JPEG_QUALITY = 90;

    /**
     * The width and height of an image file, read without decoding its pixels; -1 when unreadable.
     */
    private static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * An image at least as tall as it is wide counts as portrait.
     */
    public static boolean isPortrait(String path) {
        return isPortrait(readBounds(path));
    }

    private static boolean isPortrait(BitmapFactory.Options bounds) {
        return bounds.outHeight >= bounds.outWidth;
    }

    public static boolean isNeedCompress(String path) {
        BitmapFactory.Options bounds = readBounds(path);
        if (isPortrait(bounds)) {
            return bounds.outWidth > MAX_SHORT_SIDE || bounds.outHeight > MAX_LONG_SIDE;
        }
        return bounds.outWidth > MAX_LONG_SIDE || bounds.outHeight > MAX_SHORT_SIDE;
    }

    /**
     * Decodes the image scaled down to fit within maxWidth x maxHeight, keeping its aspect ratio.
     *
     * @return the scaled bitmap, or null when the file can't be decoded
     */
    public static Bitmap compressPhotoFromFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = readBounds(path);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        float scale = Math.min(1f, Math.min(maxWidth / (float) options.outWidth, maxHeight / (float) options.outHeight));
        int width = Math.max(1, (int) (options.outWidth * scale));
        int height = Math.max(1, (int) (options.outHeight * scale));

        // Decode at the largest power-of-two reduction that still covers the target size.
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    public static void saveCompressJPEG(String path, Bitmap bitmap) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("JPEG compression failed: " + path);
            }
        } finally {
            out.close();
        }
    }

    public static void copyFile(String from, String to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
