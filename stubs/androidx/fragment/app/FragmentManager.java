// Stands in for androidx.fragment (the AndroidX Fragment library), written from this app's callers.
package androidx.fragment.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/** Keeps an activity's fragments, runs their transactions and moves them along its lifecycle. */
public class FragmentManager {
    private static final String KEY_FRAGMENTS = "androidx.fragment.app:fragments";

    private final FragmentActivity activity;
    final ArrayList<Fragment> added = new ArrayList<>();
    private final ArrayList<FragmentTransaction> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runPending = this::executePendingTransactions;
    /** The activity's state: 0 none or destroyed, 1 created, 2 started, 3 resumed. */
    private int level;
    /** Views are made once the activity has finished onCreate and restored its own views. */
    private boolean viewsAllowed;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (Fragment f : added) {
            // Returns the first fragment added with the tag. The AndroidX FragmentManager searches
            // added fragments from the most recent one, so with duplicate tags the two can return
            // different fragments.
            if (tag != null && tag.equals(f.mTag)) return f;
        }
        return null;
    }

    public boolean executePendingTransactions() {
        handler.removeCallbacks(runPending);
        boolean any = !pending.isEmpty();
        while (!pending.isEmpty()) pending.remove(0).run();
        return any;
    }

    void enqueue(FragmentTransaction transaction) {
        pending.add(transaction);
        handler.removeCallbacks(runPending);
        handler.post(runPending);
    }

    void addFragment(Fragment f, int containerId, String tag) {
        f.mActivity = activity;
        f.mContainerId = containerId;
        f.mTag = tag;
        added.add(f);
        moveToState(f);
    }

    void setHidden(Fragment f, boolean hidden) {
        if (f.mHidden == hidden) return;
        f.mHidden = hidden;
        if (f.mView != null) f.mView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        f.onHiddenChanged(hidden);
    }

    void allowViews() {
        viewsAllowed = true;
        dispatch(level);
    }

    void dispatch(int newLevel) {
        level = newLevel;
        for (Fragment f : new ArrayList<>(added)) moveToState(f);
    }

    private void moveToState(Fragment f) {
        if (f.mState == 0) {
            if (!viewsAllowed || level < 1) return;
            ViewGroup container = activity.findViewById(f.mContainerId);
            if (container == null) {
                throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(f.mContainerId) + " for fragment " + f);
            }
            Bundle saved = f.mSavedState;
            f.mSavedState = null;
            f.mState = 1;
            f.mView = f.onCreateView(activity.getLayoutInflater(), container, saved);
            if (f.mView != null) {
                if (f.mHidden) f.mView.setVisibility(View.GONE);
                container.addView(f.mView);
                f.onViewCreated(f.mView, saved);
            }
        }
        while (f.mState < level) {
            if (++f.mState == 2) f.onStart(); else f.onResume();
        }
        while (f.mState > Math.max(level, 1)) {
            if (f.mState-- == 3) f.onPause(); else f.onStop();
        }
    }

    void destroy() {
        handler.removeCallbacks(runPending);
        pending.clear();
        dispatch(0);
        for (Fragment f : added) {
            // Only onDestroy is called here, while AndroidX also calls onDestroyView and onDetach
            // on teardown.
            f.onDestroy();
            f.mActivity = null;
        }
    }

    /** Saves each fragment's class, tag, container, hidden flag and its own saved state. */
    void saveState(Bundle outState) {
        executePendingTransactions();
        ArrayList<Bundle> list = new ArrayList<>();
        for (Fragment f : added) {
            // Only the fragment's own Bundle is saved. AndroidX also saves the state of the
            // fragment's view hierarchy.
            Bundle state = f.mSavedState;
            if (state == null) {
                state = new Bundle();
                f.onSaveInstanceState(state);
            }
            Bundle b = new Bundle();
            b.putString("class", f.getClass().getName());
            b.putString("tag", f.mTag);
            b.putInt("container", f.mContainerId);
            b.putBoolean("hidden", f.mHidden);
            b.putBundle("state", state);
            list.add(b);
        }
        outState.putParcelableArrayList(KEY_FRAGMENTS, list);
    }

    /** Re-creates the saved fragments; their views follow once the activity allows views. */
    void restoreState(Bundle savedState) {
        ArrayList<Bundle> list = savedState.getParcelableArrayList(KEY_FRAGMENTS);
        if (list == null) return;
        for (Bundle b : list) {
            String name = b.getString("class");
            Fragment f;
            try {
                f = (Fragment) Class.forName(name, true, activity.getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to instantiate fragment " + name, e);
            }
            f.mActivity = activity;
            f.mTag = b.getString("tag");
            f.mContainerId = b.getInt("container");
            f.mHidden = b.getBoolean("hidden");
            f.mSavedState = b.getBundle("state");
            added.add(f);
        }
    }
}
