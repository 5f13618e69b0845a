/*
 * Wraps the configurable_parameters layout, whose only bound child is a RecyclerView inside a
 * ConstraintLayout root. With a single lookup, bind checks the result directly instead of using a
 * labeled block, throwing a NullPointerException that names the resource if the RecyclerView is
 * absent. inflate builds the tree and then delegates to bind.
 */
package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbenor.devicemanager.R;

public final class ConfigurableParametersBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView configurableParametersRecycler;

    private ConfigurableParametersBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView configurableParametersRecycler) {
        this.rootView = rootView;
        this.configurableParametersRecycler = configurableParametersRecycler;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConfigurableParametersBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attach, so the returned ConstraintLayout is detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ConfigurableParametersBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Detached inflation returns the root itself; a non-null parent only shapes its layout
        // params before the explicit addView.
        View root = inflater.inflate(R.layout.configurable_parameters, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConfigurableParametersBinding bind(@NonNull View rootView) {
        // The ID is kept in a local so the same value feeds both the lookup and the error message.
        int id = R.id.configurable_parameters_recycler;
        RecyclerView configurableParametersRecycler = ViewBindings.findChildViewById(rootView, id);
        if (configurableParametersRecycler == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The cast assumes a ConstraintLayout root; any other top-level type throws
        // ClassCastException.
        return new ConfigurableParametersBinding((ConstraintLayout) rootView, configurableParametersRecycler);
    }
}
