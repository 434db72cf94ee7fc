/*
 * Checks MediaImagesCollection's change detection and AndroidToMojoUtils's conversions of playback
 * state, actions, position and metadata, including what each gives for null or incomplete input.
 * The tests build framework objects directly and compare the mojo values produced, with no service
 * or host involved.
 */
package org.chromium.arc.media_session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;

import org.chromium.arc.bridge.MojoStringUtils;
import org.chromium.media_session.mojom.MediaImage;
import org.chromium.media_session.mojom.MediaPosition;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under jobs 8 and 10: image change detection and the Android-to-mojo conversions. */
@RunWith(RobolectricTestRunner.class)
public class ConversionsTest {
    /**
     * Only the ART bitmap takes the colour, and the album art is always a blank 2x2 RGB_565
     * bitmap. Two calls therefore differ in pixels only when their colours differ.
     */
    private static MediaMetadata art(int color) {
        Bitmap art = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        art.eraseColor(color);
        return new MediaMetadata.Builder()
                .putBitmap(MediaMetadata.METADATA_KEY_ART, art)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,
                        Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565)).build();
    }

    @Test
    public void imagesChangeOnlyWhenPixelsChange() {
        MediaImagesCollection images = new MediaImagesCollection(
                RuntimeEnvironment.getApplication().getContentResolver(), null);
        // Even before any update, the map holds one entry; key 0 is read below.
        assertEquals(1, images.getTypeImageMap().size());

        assertTrue(images.update(art(Color.RED)));
        MediaImage[] artwork = images.getTypeImageMap().get(0);
        assertEquals(1, artwork.length);

        // Equal pixels in a new Bitmap report no change, so the comparison goes by content, and
        // the earlier image still resolves to a bitmap.
        assertFalse(images.update(art(Color.RED)));
        assertNotNull(images.getBitmapForImage(artwork[0], 0));

        assertTrue(images.update(art(Color.BLUE)));
        // After the pixels change, the old image no longer resolves, so a stale image is not
        // served.
        assertNull(images.getBitmapForImage(artwork[0], 0));

        // Clearing to null counts as a change once and leaves an empty array under key 0; a second
        // null reports nothing.
        assertTrue(images.update(null));
        assertEquals(0, images.getTypeImageMap().get(0).length);
        assertFalse(images.update(null));
    }

    @Test
    public void playbackStatesActionsAndPositions() {
        assertEquals(0, AndroidToMojoUtils.getMediaPlaybackState(null));
        assertEquals(1, AndroidToMojoUtils.getMediaPlaybackState(
                state(PlaybackState.STATE_FAST_FORWARDING, 0)));
        assertEquals(0, AndroidToMojoUtils.getMediaPlaybackState(
                state(PlaybackState.STATE_BUFFERING, 0)));

        assertEquals(0, AndroidToMojoUtils.getMediaSessionActions(null).length);
        // A single action bit gives three values, so the result is not a one-to-one copy of the
        // flags.
        assertArrayEquals(new int[] {4, 5, 8}, AndroidToMojoUtils.getMediaSessionActions(
                state(PlaybackState.STATE_PLAYING, PlaybackState.ACTION_SEEK_TO)));

        // The last argument sets an update time of 0.
        PlaybackState noUpdateTime = new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 5000, 1f, 0).build();
        MediaMetadata song = new MediaMetadata.Builder()
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 1000).build();
        // There is no position without metadata or without a duration in it.
        assertNull(AndroidToMojoUtils.getMediaPosition(noUpdateTime, null));
        assertNull(AndroidToMojoUtils.getMediaPosition(
                noUpdateTime, new MediaMetadata.Builder().build()));
        // With update time 0, the stated 5000 and rate 1 are not used: position and rate both come
        // back as 0.
        MediaPosition position = AndroidToMojoUtils.getMediaPosition(noUpdateTime, song);
        assertEquals(0, position.position.microseconds);
        assertEquals(0f, position.playbackRate, 0f);
        assertTrue(AndroidToMojoUtils.mediaPositionEquals(null, null));
        assertFalse(AndroidToMojoUtils.mediaPositionEquals(position, null));
    }

    @Test
    public void missingMetadataBecomesEmptyText() {
        // Null metadata still gives a value: an empty title and a source title taken from the app
        // name.
        org.chromium.media_session.mojom.MediaMetadata empty =
                AndroidToMojoUtils.getMediaMetadata(null, "App");
        assertEquals(0, empty.title.data.length);
        assertArrayEquals(MojoStringUtils.valueOf("App").data, empty.sourceTitle.data);
        // Equality goes by content: two separately built values are equal, while a different
        // source title or a null is not.
        assertTrue(AndroidToMojoUtils.mediaMetadataEquals(
                empty, AndroidToMojoUtils.getMediaMetadata(null, "App")));
        assertFalse(AndroidToMojoUtils.mediaMetadataEquals(
                empty, AndroidToMojoUtils.getMediaMetadata(null, "Other")));
        assertFalse(AndroidToMojoUtils.mediaMetadataEquals(empty, null));
    }

    private static PlaybackState state(int state, long actions) {
        return new PlaybackState.Builder().setState(state, 0, 1f).setActions(actions).build();
    }
}
