package org.chromium.arc.media_session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.arc.bridge.MojoStringUtils;
import org.chromium.media_session.mojom.MediaImage;
import org.chromium.media_session.mojom.MediaImageBitmap;
import org.chromium.media_session.mojom.MediaSession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 and 10: observers following an Android session, and its images as bitmaps. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionObserverTest {
    private static final String PACKAGE = "com.example.player";
    /**
     * JUnit builds a new test instance for each test, so each test gets its own started harness
     * and controller.
     */
    private final Harness mHarness = Harness.started();
    private final MediaController mController =
            mHarness.mediaController(PACKAGE, mock(ISessionController.class));

    /** Lists the playing session and returns the session the host was handed for it. */
    private MediaSession hostSession() {
        // Playing at position 1000 ms and speed 1; the state is stored on the controller before
        // the controller is listed as active.
        shadowOf(mController).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 1000, 1f).build());
        mHarness.setActiveSessions(mController);
        // Always index 0, so calling this twice in one test would return the session from the
        // first request again.
        return mHarness.host.focusManager.requests.get(0).session;
    }

    private Harness.Observer observe(MediaSession session) {
        Harness.Observer observer = new Harness.Observer();
        session.addObserver(observer);
        // Settling here lets the observer's first burst of events arrive before the caller
        // inspects it.
        Harness.settle();
        return observer;
    }

    @Test
    public void observerFollowsPlaybackAndMetadata() {
        Harness.Observer observer = observe(hostSession());
        // A new observer first gets a full snapshot, in this order.
        assertEquals(Arrays.asList("info", "actions", "metadata", "images", "position"),
                observer.events);
        assertEquals(1, observer.info.playbackState);
        // Position is still null here; further down it is set once metadata with a duration has
        // arrived.
        assertNull(observer.position);
        observer.events.clear();

        PlaybackState paused = new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PAUSED, 2000, 0f, 5)
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_STOP).build();
        // setPlaybackState makes later reads of the controller return the paused state, and
        // executeOnPlaybackStateChanged fires the registered callback; the test needs both.
        shadowOf(mController).setPlaybackState(paused);
        shadowOf(mController).executeOnPlaybackStateChanged(paused);
        Harness.settle();
        // A playback change resends only actions and info, not metadata, images or position.
        assertEquals(Arrays.asList("actions", "info"), observer.events);
        assertArrayEquals(new int[] {0, 7}, observer.actions);
        assertEquals(0, observer.info.playbackState);
        observer.events.clear();

        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 180000).build();
        shadowOf(mController).setMetadata(metadata);
        shadowOf(mController).executeOnMetadataChanged(metadata);
        Harness.settle();
        assertEquals(Arrays.asList("metadata", "images", "position"), observer.events);
        assertArrayEquals(MojoStringUtils.valueOf("Song").data, observer.metadata.title.data);
        // 180000 ms times 1000 is 180000000 microseconds.
        assertEquals(180000000L, observer.position.duration.microseconds);
        // The position comes from the paused state stored above: 2000 ms times 1000 is 2000000
        // microseconds.
        assertEquals(2000000L, observer.position.position.microseconds);

        // The same metadata again tells the observer nothing.
        observer.events.clear();
        shadowOf(mController).executeOnMetadataChanged(metadata);
        Harness.settle();
        assertEquals(Arrays.asList(), observer.events);
    }

    @Test
    public void imagesComeAsBitmapsFromArtUrisAndAppIcon() throws Exception {
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        shadowOf(mHarness.app.getPackageManager()).setApplicationIcon(PACKAGE,
                new BitmapDrawable(mHarness.app.getResources(), icon));
        // A 4 by 3 bitmap embedded directly in the metadata.
        Bitmap art = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A separate 6 by 5 bitmap, PNG-encoded and served at the content URI, so a decoded height
        // of 5 proves the URI was read.
        Bitmap.createBitmap(6, 5, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/art/1");
        // Set by the stream's close(), so the test can check the service closed the stream after
        // reading it.
        AtomicBoolean closed = new AtomicBoolean();
        shadowOf(mHarness.app.getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()) {
                    @Override
                    public void close() {
                        closed.set(true);
                    }
                });
        // The metadata is set before hostSession, so the first snapshot already carries both
        // artwork images.
        shadowOf(mController).setMetadata(new MediaMetadata.Builder()
                .putBitmap(MediaMetadata.METADATA_KEY_ART, art)
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, uri.toString()).build());

        MediaSession session = hostSession();
        Harness.Observer observer = observe(session);
        MediaImage[] artwork = observer.images.get(0);
        assertEquals(2, artwork.length);
        assertEquals(4, bitmap(session, artwork[0], 0).width);
        // 4 * 3 pixels at 4 bytes each for ARGB_8888 gives 48 bytes of pixel data.
        assertEquals(4 * 3 * 4, bitmap(session, artwork[0], 0).pixelData.length);
        assertEquals(5, bitmap(session, artwork[1], 0).height);
        assertTrue(closed.get());

        MediaImage appIcon = observer.images.get(1)[0];
        assertEquals(48, appIcon.sizes[0].width);
        // A desired size of 32 gives a 32-pixel bitmap from the 48-pixel icon, while size 0 below
        // keeps the full 48.
        assertEquals(32, bitmap(session, appIcon, 32).width);
        assertEquals(48, bitmap(session, appIcon, 0).height);
    }

    private static MediaImageBitmap bitmap(MediaSession session, MediaImage image, int size) {
        AtomicReference<MediaImageBitmap> result = new AtomicReference<>();
        // Minimum size 0. The response is captured through the callback, and settling makes it run
        // before get; if it never runs, the result is null.
        session.getMediaImageBitmap(image, 0, size, result::set);
        Harness.settle();
        return result.get();
    }
}
