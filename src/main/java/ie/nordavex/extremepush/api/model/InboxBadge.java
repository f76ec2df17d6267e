/*
 * Holds its activity only weakly, so a posted event never keeps it alive; getActivity gives null
 * once it is collected or when none was held.
 */
package ie.nordavex.extremepush.api.model;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Posted on the bus when the inbox badge count changes, or blank when it can't be retrieved.
 */
public class InboxBadge {
    private WeakReference<Activity> mActivityHolder;

    public InboxBadge(WeakReference<Activity> activity) {
        mActivityHolder = activity;
    }

    public Activity getActivity() {
        return mActivityHolder.get();
    }
}
