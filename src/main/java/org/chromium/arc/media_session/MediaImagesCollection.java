package org.chromium.arc.media_session;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.net.Uri;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.chromium.arc.bridge.MojoStringUtils;
import org.chromium.gfx.mojom.Size;
import org.chromium.media_session.mojom.MediaImage;
import org.chromium.media_session.mojom.MediaImageBitmap;
import org.chromium.url.mojom.Url;

/**
 * Manages the icon streams for an android.media.session.MediaController.
 * Note that all methods except for constructor must be called from the same thread.
 */
/* package */ final class MediaImagesCollection {
    private static final String TAG = "MediaImagesCollection";

    /**
     * Together with BITMAP_URIS_TO_EXTRACT this gives four metadata slots, always in this order.
     * The change check in update compares slot by slot.
     */
    private static final String[] BITMAPS_TO_EXTRACT = new String[]{
            MediaMetadata.METADATA_KEY_ART,
            MediaMetadata.METADATA_KEY_ALBUM_ART,
    };
    private static final String[] BITMAP_URIS_TO_EXTRACT = new String[]{
            MediaMetadata.METADATA_KEY_ART_URI,
            MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
    };

    private final ContentResolver mContentResolver;
    private final Drawable mSourceIconDrawable;

    /**
     * Not guarded by mLock. Key 0 always exists, and key 1 exists only when the source icon has a
     * positive intrinsic size.
     */
    private final HashMap<Integer, MediaImage[]> mTypeToImages = new HashMap<>();

    private final Object mLock = new Object();
    @GuardedBy("mLock")
    private LinkedHashMap<String, Bitmap> mBitmaps = new LinkedHashMap<>();

    /**
     * Fixed for this object's lifetime, so the icon's src stays the same across updates.
     */
    private final String mSourceIconSrc = generateNewSrc();

    public MediaImagesCollection(ContentResolver resolver, Drawable sourceIcon) {
        Log.i(TAG, "Created MediaImagesCollection; source-icon=" + mSourceIconSrc);

        mContentResolver = resolver;
        mSourceIconDrawable = sourceIcon;

        // Image type 0: artwork.
        mTypeToImages.put(0, new MediaImage[0]);
        if (mSourceIconDrawable == null) {
            return;
        }

        Log.i(TAG, "Has source icon with size: " + mSourceIconDrawable.getIntrinsicWidth()
                + "x" + mSourceIconDrawable.getIntrinsicHeight());
        // Drawable reports -1 when it has no intrinsic size. In that case, or when a size is zero,
        // no type 1 entry is added.
        if (mSourceIconDrawable.getIntrinsicWidth() <= 0
                || mSourceIconDrawable.getIntrinsicHeight() <= 0) {
            return;
        }

        // Advertises the intrinsic size, but the actual bitmap is rendered at request time in
        // getBitmapForImage.
        MediaImage[] array = new MediaImage[]{
                getMediaImage(mSourceIconSrc,
                        mSourceIconDrawable.getIntrinsicWidth(),
                        mSourceIconDrawable.getIntrinsicHeight())};
        // Image type 1: source icon.
        mTypeToImages.put(1, array);
    }

    /**
     * Updates current bitmaps with images from `metadata`.
     *
     * @return Whether bitmaps have changed.
     */
    public boolean update(MediaMetadata metadata) {
        Log.i(TAG, "update");
        // Non-null metadata always yields four entries, including null bitmaps, because every key
        // is a fresh UUID. Null metadata yields an empty map, which differs from a previous
        // four-entry map by size alone.
        LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<>();

        // Metadata can be null sometimes.
        if (metadata != null) {
            for (String key : BITMAPS_TO_EXTRACT) {
                bitmaps.put(generateNewSrc(), metadata.getBitmap(key));
            }
            for (String key : BITMAP_URIS_TO_EXTRACT) {
                bitmaps.put(generateNewSrc(), getBitmapFromUri(metadata.getString(key)));
            }
        }

        synchronized (mLock) {
            // When nothing changed, the old map and its srcs are kept, so srcs already handed out
            // still resolve.
            if (!hasBitmapsChangedLocked(bitmaps)) {
                return false;
            }
            // After this swap, srcs from the previous map no longer resolve, and getBitmapForImage
            // returns null for them.
            mBitmaps = bitmaps;
        }

        ArrayList<MediaImage> images = new ArrayList<>();
        // Iteration follows insertion order: art, album art, art URI, album art URI. Null or
        // non-ARGB_8888 bitmaps stay in mBitmaps but get no MediaImage.
        bitmaps.forEach((url, bitmap) -> {
            if (isValid(bitmap)) {
                images.add(getMediaImageFromBitmap(url, bitmap));
            }
        });
        Log.i(TAG, "Found " + Integer.toString(images.size()) + " new images");

        // If no bitmap is valid, type 0 becomes an empty array rather than being removed.
        mTypeToImages.put(0,
                images.toArray(new MediaImage[images.size()]));

        return true;
    }

    public HashMap<Integer, MediaImage[]> getTypeImageMap() {
        return mTypeToImages;
    }

    public MediaImageBitmap getBitmapForImage(MediaImage image, int desiredSize) {
        Log.i(TAG, "getBitmapForImage: " + image.src.url + "; desired size: " + desiredSize);
        Bitmap bitmap;

        // TODO: consider caching the drawable.
        if (image.src.url.equals(mSourceIconSrc)) {
            bitmap = makeBitmapFromDrawable(mSourceIconDrawable, desiredSize);
        } else {
            synchronized (mLock) {
                bitmap = mBitmaps.get(image.src.url);
            }
        }

        if (bitmap == null) {
            return null;
        }
        return getMediaImageBitmapFromBitmap(bitmap);
    }

    @GuardedBy("mLock")
    private boolean hasBitmapsChangedLocked(LinkedHashMap<String, Bitmap> bitmaps) {
        // Example: an empty previous map (size 0) against a new four-entry map counts as changed.
        if (mBitmaps.size() != bitmaps.size()) {
            return true;
        }

        Iterator<Bitmap> iIt = mBitmaps.values().iterator();
        Iterator<Bitmap> dIt = bitmaps.values().iterator();

        while (iIt.hasNext()) {
            Bitmap i = iIt.next();
            // Safe without a hasNext check because the sizes were already found equal.
            Bitmap d = dIt.next();
            if (i == null && d == null) {
                continue;
            }
            // Two nulls count as equal. sameAs compares dimensions, config and pixel data, not
            // identity.
            if (i == null || d == null || !i.sameAs(d)) {
                return true;
            }
        }

        return false;
    }

    private Bitmap getBitmapFromUri(String uri) {
        if (uri == null) {
            return null;
        }

        try (InputStream stream = mContentResolver.openInputStream(Uri.parse(uri))) {
            // decodeStream returns null for data it cannot decode. Only IOExceptions, such as a
            // missing file or a failed close, are caught here; any other exception goes to
            // update's caller.
            return BitmapFactory.decodeStream(stream);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + uri);
        } catch (IOException e) {
            Log.e(TAG, "Failed to close: " + uri);
        }

        return null;
    }

    private static MediaImage getMediaImageFromBitmap(String url, Bitmap bitmap) {
        return getMediaImage(url, bitmap.getWidth(), bitmap.getHeight());
    }

    private static MediaImage getMediaImage(String url, int width, int height) {
        MediaImage image = new MediaImage();

        image.src = new Url();
        image.src.url = url;

        // Every image is labelled image/bmp with one size entry, whatever its source format.
        image.type = MojoStringUtils.valueOf("image/bmp");
        image.sizes = new Size[1];
        image.sizes[0] = new Size();
        image.sizes[0].width = width;
        image.sizes[0].height = height;

        return image;
    }

    private static MediaImageBitmap getMediaImageBitmapFromBitmap(Bitmap bitmap) {
        // The same ARGB_8888 rule as isValid. The check is repeated here because the
        // drawable-rendered path also reaches this method.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Log.e(TAG, "Unsupported bitmap.");
            return null;
        }

        MediaImageBitmap converted = new MediaImageBitmap();
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getAllocationByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        // pixelData holds getAllocationByteCount bytes of the bitmap's pixels as copied by
        // copyPixelsToBuffer.
        converted.pixelData = buffer.array();
        converted.width = bitmap.getWidth();
        converted.height = bitmap.getHeight();

        return converted;
    }

    private static String generateNewSrc() {
        return "internal://" + UUID.randomUUID().toString();
    }

    private static boolean isValid(Bitmap bitmap) {
        // Only ARGB_8888 bitmaps are exposed.
        return bitmap != null && bitmap.getConfig() == Bitmap.Config.ARGB_8888;
    }

    private static Bitmap makeBitmapFromDrawable(Drawable drawable, int desiredSize) {
        // Example: an intrinsic height of 48 with desired 128 gives 48, -1 with 128 gives 128, and
        // 48 with 0 gives 48.
        final int height = getSizeOrDesired(drawable.getIntrinsicHeight(), desiredSize);
        final int width = getSizeOrDesired(drawable.getIntrinsicWidth(), desiredSize);

        Log.i(TAG, "makeBitmapFromDrawable with size " + width + "x" + height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }

    private static int getSizeOrDesired(int intrinsicSize, int desiredSize) {
        // Drawable could have an intrinsic size, we don't want to scale it too much.
        if (intrinsicSize == -1) {
            return desiredSize;
        }
        if (desiredSize == 0) {
            return intrinsicSize;
        }
        return Math.min(intrinsicSize, desiredSize);
    }
}
