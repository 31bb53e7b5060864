package com.velrator.plingd.extras;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment containing a simple view.
 */
public class LayoutFragment extends Fragment {
    /**
     * The layout resource inflated by this fragment.
     */
    private int layoutResId;

    /**
     * Returns a new instance of this fragment for the given layout
     * resource.
     */
    public static LayoutFragment newInstance(int layoutResId) {
        LayoutFragment fragment = new LayoutFragment();
        Bundle args = new Bundle();
        // Stored in the arguments bundle rather than a field so the id survives when the system
        // recreates the fragment.
        args.putInt("layoutResId", layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A fragment created without newInstance keeps layoutResId at 0.
        if (getArguments() != null && getArguments().containsKey("layoutResId")) {
            layoutResId = getArguments().getInt("layoutResId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that will be returned
        return inflater.inflate(this.layoutResId, container, false);
    }
}
