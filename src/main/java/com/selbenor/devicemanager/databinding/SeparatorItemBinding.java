/*
 * Wraps the FrameLayout root of the separator_item layout with no child references; inflate builds
 * the view and bind checks it for null and casts it.
 */
package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selbenor.devicemanager.R;

public final class SeparatorItemBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private SeparatorItemBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SeparatorItemBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attach, so the returned FrameLayout is detached for the caller to
        // place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SeparatorItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.separator_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SeparatorItemBinding bind(@NonNull View rootView) {
        // With no child lookups, this null check is the only validation before the root is
        // wrapped.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a FrameLayout throws ClassCastException here.
        return new SeparatorItemBinding((FrameLayout) rootView);
    }
}
