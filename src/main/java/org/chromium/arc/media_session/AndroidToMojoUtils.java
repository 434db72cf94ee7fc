/*
 * Converts Android media session state into the mojo structs used for media sessions, and compares
 * those structs field by field. The getters turn a PlaybackState and MediaMetadata into a
 * playback-state code, an action list, a MediaPosition and mojo metadata. The equality helpers
 * compare the mojo results, including null String16 values. The class keeps no mutable state: the
 * action table and the empty metadata are built once and only read.
 */
package org.chromium.arc.media_session;

import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.SystemClock;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.chromium.arc.bridge.MojoStringUtils;
import org.chromium.media_session.mojom.MediaPosition;
import org.chromium.media_session.mojom.MediaSessionInfo;
import org.chromium.mojo_base.mojom.String16;
import org.chromium.mojo_base.mojom.TimeDelta;
import org.chromium.mojo_base.mojom.TimeTicks;

/* Helper utilities to translate to corresponding Mojo structs from Android objects. */
final class AndroidToMojoUtils {
    // Pairs of Android playback action masks and mojo MediaSessionAction values.
    private static final List<SimpleEntry<Long, Integer>> ANDROID_MOJO_ACTIONS =
            Stream.of(
                    new SimpleEntry<Long, Integer>(
                            PlaybackState.ACTION_PLAY, 0),
                    new SimpleEntry<Long, Integer>(
                            PlaybackState.ACTION_PAUSE, 1),
                    new SimpleEntry<Long, Integer>(
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS, 2),
                    new SimpleEntry<Long, Integer>(
                            PlaybackState.ACTION_SKIP_TO_NEXT, 3),
                    new SimpleEntry<Long, Integer>(
                            PlaybackState.ACTION_SEEK_TO, 4),
                    new SimpleEntry<Long, Integer>(
                            PlaybackState.ACTION_SEEK_TO, 5),
                    new SimpleEntry<Long, Integer>(
                            PlaybackState.ACTION_SEEK_TO, 8),
                    new SimpleEntry<Long, Integer>(
                            PlaybackState.ACTION_STOP, 7)).collect(
                    Collectors.toList());

    /**
     * Stands in for null Android metadata, so every getString lookup returns null and is then
     * turned into an empty String16 instead of needing a null check per key.
     */
    private static final MediaMetadata EMPTY_METADATA = new MediaMetadata.Builder().build();

    private AndroidToMojoUtils() {}

    /** Gets mojo state corresponding to playback state: 1 when playing, 0 when paused. */
    public static int getMediaPlaybackState(PlaybackState state) {
        // A missing playback state is reported as paused (0).
        if (state == null) {
            return 0;
        }

        // Fast-forwarding and rewinding count as playing, so they yield 1; every other state, such
        // as buffering, stopped or paused, yields 0.
        switch (state.getState()) {
            case PlaybackState.STATE_PLAYING:
            case PlaybackState.STATE_FAST_FORWARDING:
            case PlaybackState.STATE_REWINDING:
                return 1;
            default:
                return 0;
        }
    }

    /** Gets session actions supported based on current playback actions. */
    public static int[] getMediaSessionActions(PlaybackState state) {
        // A null state yields an empty array, never null.
        if (state == null) {
            return new int[0];
        }

        List<Integer> sessionActions = new ArrayList<>();
        long stateActions = state.getActions();
        // Walks the table in its declared order, so the result keeps that order. One Android mask
        // can appear in several pairs, and each matching pair adds its own value. For example,
        // getActions() == ACTION_PLAY | ACTION_STOP gives [0, 7].
        for (SimpleEntry<Long, Integer> entry : ANDROID_MOJO_ACTIONS) {
            Long actionMask = entry.getKey();
            if ((stateActions & actionMask) > 0) {
                sessionActions.add(entry.getValue());
            }
        }

        // Unboxes the list into the primitive int array that the caller returns.
        int[] result = new int[sessionActions.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = sessionActions.get(i);
        }

        return result;
    }

    /** Gets position based on current playback state and metadata. */
    public static MediaPosition getMediaPosition(PlaybackState state, MediaMetadata metadata) {
        if (metadata == null) {
            return null;
        }

        // MediaMetadata.getLong returns 0 when the key is absent, so a missing or zero duration
        // returns null instead of a position.
        long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        if (duration == 0) {
            return null;
        }

        MediaPosition position = new MediaPosition();
        position.position = new TimeDelta();
        position.lastUpdatedTime = new TimeTicks();
        position.duration = new TimeDelta();
        // Android reports milliseconds and mojo expects microseconds, so a duration of 180000 ms
        // becomes 180000000 µs.
        position.duration.microseconds = duration * 1000;

        // With no state or no recorded update time, the position stays at its default and is
        // stamped with the current elapsed-realtime clock. The other branch uses the same time
        // base, scaled from ms to µs.
        if (state == null || state.getLastPositionUpdateTime() == 0) {
            position.lastUpdatedTime.internalValue = SystemClock.elapsedRealtime() * 1000;
            return position;
        }

        position.playbackRate = state.getPlaybackSpeed();
        position.position.microseconds = state.getPosition() * 1000;
        position.lastUpdatedTime.internalValue = state.getLastPositionUpdateTime() * 1000;
        return position;
    }

    public static boolean mediaPositionEquals(MediaPosition position1, MediaPosition position2) {
        // Identity or both-null counts as equal. Otherwise the nested TimeDelta/TimeTicks fields
        // must be non-null, which holds for every position built by getMediaPosition.
        if (position1 == position2) return true;
        if (position1 == null || position2 == null) return false;

        // playbackRate is compared exactly, so any change in speed makes the positions unequal.
        return position1.playbackRate == position2.playbackRate
                && position1.duration.microseconds == position2.duration.microseconds
                && position1.position.microseconds == position2.position.microseconds
                && position1.lastUpdatedTime.internalValue == position2.lastUpdatedTime.internalValue;
    }

    /** Gets mojo metadata corresponding to Android metadata. */
    public static org.chromium.media_session.mojom.MediaMetadata getMediaMetadata(
            MediaMetadata androidMetadata, String sourceTitle) {
        // Null Android metadata is treated like metadata with no keys set, so the result always
        // has non-null title, album, artist and source title fields.
        MediaMetadata metadata =
                androidMetadata == null ? EMPTY_METADATA : androidMetadata;
        org.chromium.media_session.mojom.MediaMetadata result =
            new org.chromium.media_session.mojom.MediaMetadata();

        result.title = toString16(metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        result.album = toString16(metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        result.artist = toString16(metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        result.sourceTitle = toString16(sourceTitle);

        return result;
    }

    public static boolean mediaSessionInfoEquals(
            MediaSessionInfo info1, MediaSessionInfo info2) {
        if (info1 == info2) return true;
        if (info1 == null || info2 == null) return false;

        // Equality is judged on these five fields alone.
        return info1.state == info2.state
                && info1.forceDuck == info2.forceDuck
                && info1.playbackState == info2.playbackState
                && info1.isControllable == info2.isControllable
                && info1.preferStopForGainFocusLoss == info2.preferStopForGainFocusLoss;
    }

    public static boolean mediaMetadataEquals(
            org.chromium.media_session.mojom.MediaMetadata metadata1,
            org.chromium.media_session.mojom.MediaMetadata metadata2) {
        if (metadata1 == metadata2) return true;
        if (metadata1 == null || metadata2 == null) return false;

        // Each text field goes through string16Equals, which compares the underlying data arrays
        // by content.
        return string16Equals(metadata1.title, metadata2.title)
                && string16Equals(metadata1.album, metadata2.album)
                && string16Equals(metadata1.artist, metadata2.artist)
                && string16Equals(metadata1.sourceTitle, metadata2.sourceTitle);
    }

    private static boolean string16Equals(String16 s1, String16 s2) {
        // A null String16 is mapped to null data. Two null strings are therefore equal, and a null
        // string never equals one with data, even empty data.
        return Arrays.equals(s1 == null ? null : s1.data, s2 == null ? null : s2.data);
    }

    private static String16 toString16(String s) {
        // Null becomes the empty string, so the result is never built from null.
        return MojoStringUtils.valueOf(s == null ? "" : s);
    }
}
