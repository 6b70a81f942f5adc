/*
 * Decodes images from content URIs, streams, files and resources into Bitmaps, optionally limited
 * to a maximum size, and also saves and transforms bitmaps. The scaled decoders first read only
 * the image bounds, pick a power-of-two inSampleSize, decode with options from
 * createDecodingOptions, and then rescale the result to exactly maxSize wide with
 * createScaledBitmap. clampSampleSize caps every computed sample size at 2 when capSampleSize is
 * set. OutOfMemoryError during decoding is caught and turned into a null result. decodeFileFully
 * and saveBitmap synchronize on the class, so only one of them runs at a time.
 */
package com.evvera.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Logger;

public class BitmapUtils {
    private static final Logger log = Logger.getLogger(BitmapUtils.class.getName());

    private static boolean debug = false;

    /**
     * True only on KitKat devices whose release string compares at or above "4.4.3" as a plain
     * string comparison; clampSampleSize then limits sample sizes to 2.
     */
    private static boolean capSampleSize = AppUtils.isKitKatDevice() && Build.VERSION.RELEASE.compareTo("4.4.3") >= 0;


    /**
     * Opens the URI twice, once for a bounds-only pass and once for the real decode, because the
     * first stream is consumed and closed. A maxSize of zero or less skips sampling and rescaling
     * and decodes at full size. Returns null if the URI cannot be opened, the size cannot be read,
     * or decoding runs out of memory.
     */
    public static Bitmap decodeUriScaled(Context context, Uri uri, int maxSize, boolean hasAlpha) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        BitmapFactory.Options opts = createDecodingOptions(maxSize, hasAlpha);
        InputStream stream;

        if (maxSize > 0) {
            o.inJustDecodeBounds = true;
            try {
                stream = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                log.warning("failed to open: " + uri);
                return null;
            }

            BitmapFactory.decodeStream(stream, null, o);
            try {
                stream.close();
            } catch (IOException e) {
            }

            if (o.outHeight <= 0) {
                log.warning("could not compute bitmap size");
                return null;
            }

            if (o.outWidth <= 0) {
                log.warning("could not compute bitmap size");
                return null;
            }

            if (o.outWidth > maxSize) {
                // The sample size is 2^floor(log2(width / maxSize)), so the sampled width never
                // drops below maxSize. Example: width 3000, maxSize 800 gives log2(3.75) ≈ 1.91,
                // floor 1, sample 2, a 1500-wide decode that is later shrunk to 800.
                opts.inSampleSize = (int) Math.pow(2, Math.floor(Math.log(maxSize / (double) o.outWidth) / Math.log(0.5)));
                // If either sampled side would still exceed 2048 pixels, the sample size is
                // doubled once. Example: 3000x5000 at sample 2 gives a height of 2500, so the
                // sample becomes 4.
                if (o.outHeight / opts.inSampleSize > 2048 ||
                    o.outWidth / opts.inSampleSize > 2048) {
                    opts.inSampleSize *= 2; // avoid crash
                }
                opts.inSampleSize = clampSampleSize(opts.inSampleSize);
            }
        }

        Bitmap bm = null;

        try {
            try {
                stream = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                log.warning("failed to open: " + uri);
                return null;
            }

            bm = BitmapFactory.decodeStream(stream, null, opts);

            try {
                stream.close();
            } catch (IOException e) {
            }

            // After decoding, opts.outWidth holds the sampled width, so the bitmap is rescaled
            // only when it is still wider than maxSize. The height keeps the aspect ratio and is
            // rounded up. Example: 1500x1000 with maxSize 800 becomes 800x534.
            if (bm != null && maxSize > 0 && opts.outWidth > maxSize) {
                int newHeight = (int) Math.ceil((maxSize / (double) opts.outWidth) * opts.outHeight);
                if (debug)
                    log.warning("rescaling bitmap to " + maxSize + "x" + newHeight);
                Bitmap newBm = Bitmap.createScaledBitmap(bm, maxSize, newHeight, true);

                // createScaledBitmap can return the same instance when no resize is needed, so the
                // original is recycled only when a new bitmap was made.
                if (bm != newBm) {
                    bm.recycle();
                    bm = newBm;
                }
            }

            if (bm != null && maxSize > 0 && debug)
                log.info(String.format(Locale.ROOT, "bitmap %dx%d => %dx%d, inSampleSize=%d maxWidth=%d", o.outWidth, o.outHeight, bm.getWidth(), bm.getHeight(), opts.inSampleSize, maxSize));
        } catch (OutOfMemoryError e) {
            // Out of memory: a collection is requested and null is returned, so callers must
            // handle a missing bitmap.
            System.gc();
            log.severe("bitmap OOM");
            return null;
        }
        return bm;
    }

    /**
     * Works like decodeUriScaled but on a single stream: after the bounds pass it calls
     * stream.reset(), so the stream must be able to rewind to the image start. If reset fails, the
     * error is only logged and decoding continues from the stream's current position.
     */
    public static Bitmap decodeStreamScaled(InputStream stream, int maxSize, boolean hasAlpha) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        BitmapFactory.Options opts = createDecodingOptions(maxSize, hasAlpha);

        if (maxSize > 0) {
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, o);

            if (o.outHeight <= 0) {
                log.warning("could not compute bitmap size");
                return null;
            }

            if (o.outWidth <= 0) {
                log.warning("could not compute bitmap size");
                return null;
            }

            if (o.outWidth > maxSize) {
                opts.inSampleSize = (int) Math.pow(2, Math.floor(Math.log(maxSize / (double) o.outWidth) / Math.log(0.5)));
                if (o.outHeight / opts.inSampleSize > 2048 ||
                        o.outWidth / opts.inSampleSize > 2048) {
                    opts.inSampleSize *= 2; // avoid crash
                }
                opts.inSampleSize = clampSampleSize(opts.inSampleSize);
            }
        }

        try {
            stream.reset();
        } catch (IOException e) {
            log.warning(e.toString());
        }

        Bitmap bm = null;

        try {
            bm = BitmapFactory.decodeStream(stream, null, opts);
            if (bm != null && maxSize > 0 && opts.outWidth > maxSize) {
                double newHeight = (maxSize / (double) opts.outWidth) * opts.outHeight;
                newHeight = Math.ceil(newHeight);

                if (debug)
                    log.warning(String.format(Locale.ROOT, "rescaling bitmap to %dx%d", maxSize, (int) newHeight));

                Bitmap newBm = Bitmap.createScaledBitmap(bm, maxSize, (int) newHeight, true);

                if (bm != newBm) {
                    bm.recycle();
                    bm = newBm;
                }
            }

            if (bm != null && maxSize > 0 && debug)
                log.info(String.format(Locale.ROOT, "bitmap %dx%d => %dx%d, inSampleSize=%d maxWidth=%d hasAlpha: %s (%s)", o.outWidth, o.outHeight, bm.getWidth(), bm.getHeight(), opts.inSampleSize, maxSize, bm.hasAlpha(), hasAlpha));
        } catch (OutOfMemoryError e) {
            System.gc();
            log.severe("bitmap OOM");
            return null;
        }
        return bm;
    }

    /**
     * Opens the file twice, once for computeSampleSize and once for decodeStreamSampled. No exact
     * rescale follows, so the result can be somewhat larger or smaller than maxSize. Alpha is
     * requested only for a ".png" name. A FileNotFoundException from either open reaches the
     * caller.
     */
    public static Bitmap decodeFileScaled(String path, int maxSize) throws FileNotFoundException {
        FileInputStream stream = new FileInputStream(path);
        int sampleSize = computeSampleSize(stream, maxSize);
        try {
            stream.close();
        } catch (Exception e) {
            log.warning("cannot close input stream: " + path);
        }
        stream = new FileInputStream(path);

        Bitmap result = decodeStreamSampled(stream, sampleSize, maxSize, path.toLowerCase(Locale.US).endsWith(".png"));
        try {
            stream.close();
        } catch (Exception e) {
            log.warning("cannot close input stream: " + path);
        }
        return result;
    }


    public static BitmapFactory.Options createDecodingOptions(int maxSize, boolean hasAlpha) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // ARGB_8888 is used whenever alpha is wanted, the size is unlimited (0) or maxSize exceeds
        // 300. RGB_565, at half the memory per pixel, is used only for small opaque targets, e.g.
        // maxSize 200 without alpha.
        opts.inPreferredConfig = (hasAlpha || maxSize == 0 || maxSize > 300) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        opts.inDither = false;
        return opts;
    }

    /**
     * Uses bounds the caller already read into o, so the stream must be positioned at the image
     * start. Sampling and rescaling follow the same rules as decodeUriScaled, and the decoder gets
     * a 128 KB temporary buffer.
     */
    public static Bitmap decodeStreamWithBounds(InputStream stream, BitmapFactory.Options o, int maxSize, boolean hasAlpha) {
        BitmapFactory.Options opts = createDecodingOptions(maxSize, hasAlpha);
        opts.inTempStorage = new byte[128 * 1024];

        if (o.outHeight <= 0 || o.outWidth <= 0) {
            log.warning("could not compute bitmap size");
            return null;
        }

        if (maxSize > 0 && o.outWidth > maxSize) {
            opts.inSampleSize = (int) Math.pow(2, Math.floor(Math.log(maxSize / (double) o.outWidth) / Math.log(0.5)));

            if (o.outHeight / opts.inSampleSize > 2048 ||
                    o.outWidth / opts.inSampleSize > 2048) {
                opts.inSampleSize *= 2; // avoid crash
            }
            opts.inSampleSize = clampSampleSize(opts.inSampleSize);
        }

        Bitmap bm;
        try {
            bm = BitmapFactory.decodeStream(stream, null, opts);


            if (bm == null)
                return null;

            if (maxSize > 0 && opts.outWidth > maxSize) {
                double newHeight = ((double) maxSize / opts.outWidth) * opts.outHeight;
                newHeight = Math.ceil(newHeight);

                if (debug)
                    log.warning("rescaling bitmap to " + maxSize + "x" + (int) newHeight);

                Bitmap newBm = Bitmap.createScaledBitmap(bm, maxSize, (int) newHeight, true);

                if (bm != newBm) {
                    bm.recycle();
                    bm = newBm;
                }
            }

            if (bm != null && debug) {
                log.info(String.format(Locale.ROOT, "big bitmap %dx%d => %dx%d, inSampleSize=%d maxWidth=%d", o.outWidth, o.outHeight, bm.getWidth(), bm.getHeight(), opts.inSampleSize, maxSize));
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            log.severe("bitmap OOM");
            return null;
        }
        return bm;
    }

    /**
     * Decodes with a caller-chosen sample size and no rescaling. On out of memory it returns null
     * without requesting a collection.
     */
    public static Bitmap decodeStreamSampled(InputStream stream, int sampleSize, int maxSize, boolean hasAlpha) {
        Bitmap bm;
        BitmapFactory.Options opts = createDecodingOptions(maxSize, hasAlpha);
        opts.inSampleSize = sampleSize;

        try {
            bm = BitmapFactory.decodeStream(stream, null, opts);
        } catch (OutOfMemoryError e) {
            log.severe("bitmap OOM");
            return null;
        }
        return bm;
    }


    /**
     * Returns the sample size for the longest side. It rounds the logarithm rather than flooring
     * it, so the result may fall below maxSize. Example: 3000x2000 with maxSize 800 gives
     * log2(3.75) ≈ 1.91, which rounds to 2, so the sample is 4 and the width is 750. It returns 1
     * when maxSize ≤ 0, the bounds are unreadable or the image already fits. It consumes the
     * stream.
     */
    public static int computeSampleSize(InputStream stream, int maxSize) {
        BitmapFactory.Options o = createDecodingOptions(maxSize, false);

        if (maxSize > 0) {
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, o);

            if (o.outHeight <= 0 || o.outWidth <= 0) {
                return 1;
            }

            if (o.outHeight > maxSize || o.outWidth > maxSize) {
                return clampSampleSize((int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5))));
            }
        }

        return 1;
    }

    /**
     * Returns at most 2 when capSampleSize is set; otherwise returns the input unchanged.
     */
    private static int clampSampleSize(int sampleSize) {
        if (capSampleSize && sampleSize > 2)
            return 2;
        return sampleSize;
    }

    /**
     * Decodes the whole file at full resolution, in ARGB_8888 only for ".png" names and RGB_565
     * otherwise. On out of memory it returns null. The stream is closed in the finally block
     * whether or not decoding succeeds.
     */
    public static Bitmap decodeFileFully(File f) throws FileNotFoundException {
        synchronized (BitmapUtils.class) {
            boolean hasAlpha = f.getName().toLowerCase(Locale.US).endsWith(".png");

            Bitmap bm = null;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            opts.inDither = false;

            BufferedInputStream is = new BufferedInputStream(new FileInputStream(f), 8192);
            try {
                bm = BitmapFactory.decodeStream(is, null, opts);
            } catch (OutOfMemoryError e) {
                log.severe("bitmap OOM: " + f.getAbsolutePath());
                System.gc();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    log.warning("IOException closing " + f.getAbsolutePath());
                }
            }
            return bm;
        }
    }


    public static Bitmap decodeResource(Context context, int resId) {
        return decodeResourceWithConfig(context, resId, Bitmap.Config.RGB_565);
    }


    /**
     * Decodes a raw resource at full size with dithering on and the requested pixel config.
     */
    public static Bitmap decodeResourceWithConfig(Context context, int resId, Bitmap.Config config) {
        InputStream stream = context.getResources().openRawResource(resId);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        opts.inPreferredConfig = config;
        opts.inDither = true;
        return BitmapFactory.decodeStream(stream, null, opts);
    }

    /**
     * Writes to target's path plus ".png" for bitmaps with alpha or ".jpg" otherwise, so the file
     * written is never exactly target. Returns false if the file cannot be opened or compression
     * fails.
     */
    public static boolean saveBitmap(Bitmap bitmap, File target) {
        synchronized (BitmapUtils.class) {
            boolean result = false;

            String finalFile = target.getPath() + (bitmap.hasAlpha() ? ".png" : ".jpg");
            BufferedOutputStream bos = null;

            try {
                bos = new BufferedOutputStream(new FileOutputStream(finalFile), 8192);
            } catch (FileNotFoundException e) {
                log.warning("could not save " + target.getAbsolutePath() + ": file not found");
                return false;
            }

            Bitmap.CompressFormat format;

            if (bitmap.hasAlpha())
                format = Bitmap.CompressFormat.PNG;
            else
                format = Bitmap.CompressFormat.JPEG;

            try {
                // The quality of 90 affects only JPEG, because PNG is lossless and ignores the
                // quality value.
                result = bitmap.compress(format, 90, bos);
                bos.close();
            } catch (IOException e1) {
                log.warning("IOException: " + e1);
            }

            if (!result) {
                try {
                    target.delete();
                } catch (Throwable e) {
                }
            }
            return result;
        }
    }

    /**
     * Returns src unchanged for a null matrix. Otherwise it builds a filtered, transformed copy
     * and recycles src when a new instance was made, so callers must not use src afterwards. If
     * createBitmap throws IllegalArgumentException, it returns null and leaves src intact.
     */
    public static Bitmap transformBitmap(Bitmap src, Matrix m) {
        if (m == null)
            return src;

        Bitmap rotatedBmp = null;

        try {
            rotatedBmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            if(rotatedBmp != src)
                src.recycle();
        } catch (IllegalArgumentException e) {
            log.warning("cannot transform bitmap: " + e);
        }
        return rotatedBmp;
    }
}
