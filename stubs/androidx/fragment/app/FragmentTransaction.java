// Stands in for androidx.fragment (the AndroidX Fragment library), written from this app's callers.
package androidx.fragment.app;

import java.util.ArrayList;

/** A list of add / hide / show operations applied together, later (commit) or at once (commitNow). */
public class FragmentTransaction {
    private final FragmentManager manager;
    private final ArrayList<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        ops.add(() -> manager.addFragment(fragment, containerViewId, tag));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        ops.add(() -> manager.setHidden(fragment, true));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        ops.add(() -> manager.setHidden(fragment, false));
        return this;
    }

    /** Applied on the main thread after the current message, or earlier by executePendingTransactions. */
    public int commit() {
        manager.enqueue(this);
        return -1;
    }

    public void commitNow() {
        run();
    }

    void run() {
        for (Runnable op : ops) op.run();
    }
}
