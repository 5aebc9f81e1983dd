// Stands in for androidx.fragment (the AndroidX Fragment library), written from this app's callers.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

/** An Activity that hosts fragments: restores them on recreation and passes on its lifecycle. */
public class FragmentActivity extends Activity {
    private final FragmentManager fragments = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) fragments.restoreState(savedInstanceState);
        fragments.dispatch(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.executePendingTransactions();
        fragments.dispatch(2);
    }

    /**
     * Fragment views are made here, after onCreate has set the content view and the window has
     * restored its own views, so each fragment's view takes its state only from its saved Bundle.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        fragments.allowViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragments.executePendingTransactions();
        fragments.allowViews();
        fragments.dispatch(3);
    }

    @Override
    protected void onPause() {
        fragments.dispatch(2);
        super.onPause();
    }

    @Override
    protected void onStop() {
        fragments.dispatch(1);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        fragments.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragments.saveState(outState);
    }

    /** The request code carries the asking fragment's position in its upper 16 bits. */
    void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
        int index = fragments.added.indexOf(fragment);
        requestPermissions(permissions, ((index + 1) << 16) | (requestCode & 0xffff));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index = (requestCode >> 16) - 1;
        if (index >= 0 && index < fragments.added.size()) {
            fragments.added.get(index).onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
