/*
 * Wraps the application_item layout, a LinearLayout root holding an ImageButton and a TextView, in
 * an object with final typed fields. inflate creates the views and passes the root to bind. bind
 * checks image before text and throws a NullPointerException naming whichever ID is absent first,
 * so a returned binding always has both children.
 */
package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbenor.devicemanager.R;

public final class ApplicationItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton image;

    @NonNull
    public final TextView text;

    private ApplicationItemBinding(@NonNull LinearLayout rootView, @NonNull ImageButton image, @NonNull TextView text) {
        this.rootView = rootView;
        this.image = image;
        this.text = text;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ApplicationItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ApplicationItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated detached so the root itself comes back; parent, when given, only shapes the
        // layout params until the explicit addView below.
        View root = inflater.inflate(R.layout.application_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ApplicationItemBinding bind(@NonNull View rootView) {
        int id;
        // On a failed lookup, break leaves id set to that view's ID, which the code after the
        // block turns into the error message.
        missingId: {
            id = R.id.image;
            ImageButton image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }
            id = R.id.text;
            TextView text = ViewBindings.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }
            // The cast assumes the root is a LinearLayout, which is the type getRoot then returns.
            return new ApplicationItemBinding((LinearLayout) rootView, image, text);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
