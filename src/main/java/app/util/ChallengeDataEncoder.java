package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.util.List;

/**
 * Encodes challenge entries for the CReq and decodes the downloaded logo files.
 */
public final class ChallengeDataEncoder {

    /**
     * Joins the multi-select values with commas; an empty list gives "".
     */
    public static String encode(List<String> values) {
        return TextUtils.join(",", values);
    }

    /**
     * Decodes the image file at path, sampled down by a power of two to about reqWidth x reqHeight.
     *
     * @return the bitmap, or null if the file can't be decoded
     */
    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        // Largest power of two that keeps both sides at or above the requested size.
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
