/*
 * Binds the blocked_parameters_item layout, a ConstraintLayout holding a title TextView, a
 * subtitle TextView and a SwitchCompat. inflate builds the views from the layout resource,
 * optionally adds the root to a parent, and passes the root to bind. bind resolves the three
 * children by ID and hands them to the private constructor, whose fields are final. Lookups run
 * subtitle, switch, then title, so when several views are absent the exception names the subtitle.
 * Any binding returned by either path therefore holds non-null references to all three widgets.
 */
package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbenor.devicemanager.R;

public final class BlockedParametersItemBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView blockedParametersSubtitle;

    @NonNull
    public final SwitchCompat blockedParametersSwitch;

    @NonNull
    public final TextView blockedParametersTitle;

    private BlockedParametersItemBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView blockedParametersSubtitle, @NonNull SwitchCompat blockedParametersSwitch,
            @NonNull TextView blockedParametersTitle) {
        this.rootView = rootView;
        this.blockedParametersSubtitle = blockedParametersSubtitle;
        this.blockedParametersSwitch = blockedParametersSwitch;
        this.blockedParametersTitle = blockedParametersTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BlockedParametersItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for a detached root with no parent; the caller decides where it goes.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BlockedParametersItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attach false here keeps the inflated root as the return value; the parent, if given,
        // only supplies layout params until addView below.
        View root = inflater.inflate(R.layout.blocked_parameters_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BlockedParametersItemBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out with id still naming the view being searched, which the
        // code after the block reports.
        missingId: {
            id = R.id.blocked_parameters_subtitle;
            TextView blockedParametersSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (blockedParametersSubtitle == null) {
                break missingId;
            }
            id = R.id.blocked_parameters_switch;
            SwitchCompat blockedParametersSwitch = ViewBindings.findChildViewById(rootView, id);
            if (blockedParametersSwitch == null) {
                break missingId;
            }
            id = R.id.blocked_parameters_title;
            TextView blockedParametersTitle = ViewBindings.findChildViewById(rootView, id);
            if (blockedParametersTitle == null) {
                break missingId;
            }
            // The cast assumes the layout's top-level view is a ConstraintLayout; another root
            // type throws ClassCastException.
            return new BlockedParametersItemBinding((ConstraintLayout) rootView, blockedParametersSubtitle,
                blockedParametersSwitch, blockedParametersTitle);
        }
        // Converts the failing numeric ID into its resource name so the exception identifies the
        // view by name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
