/*
 * Defines the back-key contract between overlay fragments and their activity: the fragment passes
 * itself to setSelectedFragment, and onBackPressed reports whether it consumed the key.
 */
package com.zalvomex.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the overlay fragments that take the back key while they are shown. A fragment
 * registers itself with the activity through BackHandlerInterface when it shows; nothing here
 * registers it automatically.
 */
public abstract class BackHandledFragment extends Fragment {

    /**
     * Returns true when the fragment consumed the back press.
     */
    public abstract boolean onBackPressed();

    public interface BackHandlerInterface {
        void setSelectedFragment(BackHandledFragment backHandledFragment);
    }
}
