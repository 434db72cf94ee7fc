/*
 * Keeps one ArcMediaController per active Android media session. On every active-sessions update
 * it reuses existing wrappers that control the same session and are not closed, creates wrappers
 * for the rest, and destroys those no longer listed. initialize registers the session listener on
 * the main looper plus a task stack listener. destroy removes both and destroys every wrapper.
 */
package org.chromium.arc.media_session;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.app.TaskStackListener;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.window.TaskSnapshot;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.chromium.media_session.mojom.AudioFocusManager;

/**
 * This class manages the active media session controllers.
 *
 * The system may create multiple controllers for the same session.
 * We manage the controllers by using the
 * {@link ArcMediaController#controlsSameSession} method, which returns true
 * if two MediaControllers correspond to the same session.
 */
public class ArcMediaControllerManager implements
        android.media.session.MediaSessionManager.OnActiveSessionsChangedListener {

    private static final String TAG = "ArcMediaControllerManager";

    private final AudioFocusManager mAudioFocusManager;
    private final IActivityManager mActivityManager;
    private final PackageManager mPackageManager;
    private final Context mContext;
    private final MediaSessionManager mManager;

    /**
     * Each onActiveSessionsChanged call replaces the whole set rather than editing it in place.
     */
    private HashSet<ArcMediaController> mControllers = new HashSet<ArcMediaController>();

    ArcMediaControllerManager(Context context, AudioFocusManager manager) {
        Log.i(TAG, "init");
        mAudioFocusManager = manager;
        mActivityManager = ActivityManager.getService();
        mPackageManager = context.getPackageManager();
        mContext = context;

        mManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
    }

    public void initialize() {
        Log.i(TAG, "initialize");
        // A null component listens to the sessions of the current user, and callbacks are
        // delivered on the main looper.
        mManager.addOnActiveSessionsChangedListener(this,
                null /* componentName */,
                new Handler(Looper.getMainLooper()));
        try {
            // A failure here is only logged; media sessions are still tracked.
            mActivityManager.registerTaskStackListener(mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to add task stack listener.", e);
        }
    }

    public void destroy() {
        Log.i(TAG, "destroy");
        try {
            mActivityManager.unregisterTaskStackListener(mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to remove task stack listener.", e);
        }

        // The session listener is removed before the wrappers are destroyed and the set is
        // emptied.
        mManager.removeOnActiveSessionsChangedListener(this);
        for (ArcMediaController c : mControllers) {
            c.destroy();
        }
        mControllers.clear();
    }

    @VisibleForTesting
    HashSet<ArcMediaController> getControllersForTest() {
        return mControllers;
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> controllers) {
        Log.i(TAG, "onActiveSessionsChanged: " + Integer.toString(controllers.size()));
        // Build a new set of controllers.
        HashSet<ArcMediaController> newControllers = new HashSet<ArcMediaController>();
        for (MediaController controller : controllers) {
            boolean newSession = true;
            // See if the new controller matches an existing one, if so add it back.
            for (ArcMediaController c : mControllers) {
                // A closed wrapper is never reused, even for the same session; a fresh one is
                // built, which starts a new focus session. For example, after stop closes a
                // wrapper, the next update listing that session creates a new ArcMediaController,
                // and the old one is destroyed below.
                if (c.controlsSameSession(controller) && !c.isClosed()) {
                    newControllers.add(c);
                    newSession = false;
                    break;
                }
            }
            // If no existing controller, then we create a new one.
            if (newSession) {
                // Creates the ArcMediaController for the controller and starts the audio focus
                // session.
                newControllers.add(new ArcMediaController(mAudioFocusManager, controller,
                        getApplicationName(controller.getPackageName()),
                        getApplicationIcon(controller.getPackageName()), mContext));
            }
        }

        // Destroy all old controllers that are not in the new set.
        mControllers.removeAll(newControllers);
        // After removeAll, mControllers holds only the wrappers that were not carried over;
        // destroying them abandons their focus and unregisters their Android callbacks.
        for (ArcMediaController c : mControllers) {
            c.destroy();
        }

        // Replace the old controller set with the new set.
        mControllers = newControllers;
    }

    /**
     * Falls back to an empty name when the package is unknown or its label is null, so the
     * controller always gets a non-null string.
     */
    private String getApplicationName(String applicationPackageName) {
        try {
            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(applicationPackageName, 0);
            if (appInfo == null) {
                return "";
            }
            return Objects.toString(mPackageManager.getApplicationLabel(appInfo), "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get application name", e);
            return "";
        }
    }

    /**
     * Returns null for an unknown package, and that null is passed on as the default artwork.
     */
    private Drawable getApplicationIcon(String applicationPackageName) {
        try {
            return mPackageManager.getApplicationIcon(applicationPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get application icon", e);
            return null;
        }
    }

    // Releases the snapshot buffer whenever a task snapshot changes.
    private final TaskStackListener
    mListener = new TaskStackListener() {
        @Override
        public void onTaskSnapshotChanged(int taskId, TaskSnapshot snapshot) {
            // The snapshot is not used in any other way; its buffer is released as soon as it
            // arrives.
            snapshot.getSnapshot().destroy();
        }
    };
}
