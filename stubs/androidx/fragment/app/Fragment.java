// Stands in for androidx.fragment (the AndroidX Fragment library), written from this app's callers.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A piece of an activity's screen with its own view, lifecycle calls and saved state. */
public class Fragment {
    FragmentActivity mActivity;
    String mTag;
    int mContainerId;
    boolean mHidden;
    View mView;
    /** The state saved before a recreation, kept until the view is created again. */
    Bundle mSavedState;
    /** 0 no view yet, 1 view created, 2 started, 3 resumed. */
    int mState;

    public Fragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) { }

    public void onStart() { }

    public void onResume() { }

    public void onPause() { }

    public void onStop() { }

    public void onDestroy() { }

    public void onHiddenChanged(boolean hidden) { }

    public void onSaveInstanceState(Bundle outState) { }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public final FragmentActivity requireActivity() {
        if (mActivity == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return mActivity;
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    /** Asks through the activity; the answer comes back to this fragment's onRequestPermissionsResult. */
    public final void requestPermissions(String[] permissions, int requestCode) {
        requireActivity().requestPermissionsFromFragment(this, permissions, requestCode);
    }

    public final boolean isHidden() {
        return mHidden;
    }

    public View getView() {
        return mView;
    }
}
