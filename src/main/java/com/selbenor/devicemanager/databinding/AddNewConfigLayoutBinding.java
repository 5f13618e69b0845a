/*
 * Binds the add_new_config_layout layout to typed references: two ImageViews and two
 * AppCompatEditText fields under a ConstraintLayout root. Callers either inflate, which builds the
 * view tree and hands its root to bind, or call bind directly on a tree they already hold. Both
 * routes end in the private constructor, so each field is assigned once and is non-null in any
 * returned binding. bind looks each child up by ID in a fixed order and throws a
 * NullPointerException naming the first ID it cannot find, so a layout that drops one of these
 * views fails at bind time.
 */
package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbenor.devicemanager.R;

public final class AddNewConfigLayoutBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView iconErrorContent;

    @NonNull
    public final ImageView iconErrorName;

    @NonNull
    public final AppCompatEditText newConfigTxt;

    @NonNull
    public final AppCompatEditText newEnvName;

    private AddNewConfigLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView iconErrorContent,
            @NonNull ImageView iconErrorName, @NonNull AppCompatEditText newConfigTxt,
            @NonNull AppCompatEditText newEnvName) {
        this.rootView = rootView;
        this.iconErrorContent = iconErrorContent;
        this.iconErrorName = iconErrorName;
        this.newConfigTxt = newConfigTxt;
        this.newEnvName = newEnvName;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AddNewConfigLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent and no attach leave the returned root without a parent, so the caller must
        // place it in a hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AddNewConfigLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach false makes inflate return the new root itself rather than the
        // parent, while a non-null parent still supplies the root's layout params. The attach is
        // then done by hand just below.
        View root = inflater.inflate(R.layout.add_new_config_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AddNewConfigLayoutBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets each failed lookup jump straight to the error path with id still
        // holding the ID being searched, so the exception names exactly the missing view.
        missingId: {
            id = R.id.icon_error_content;
            ImageView iconErrorContent = ViewBindings.findChildViewById(rootView, id);
            if (iconErrorContent == null) {
                break missingId;
            }
            id = R.id.icon_error_name;
            ImageView iconErrorName = ViewBindings.findChildViewById(rootView, id);
            if (iconErrorName == null) {
                break missingId;
            }
            id = R.id.new_config_txt;
            AppCompatEditText newConfigTxt = ViewBindings.findChildViewById(rootView, id);
            if (newConfigTxt == null) {
                break missingId;
            }
            id = R.id.new_env_name;
            AppCompatEditText newEnvName = ViewBindings.findChildViewById(rootView, id);
            if (newEnvName == null) {
                break missingId;
            }
            // The cast assumes the layout's top-level view is a ConstraintLayout; any other root
            // type throws ClassCastException here.
            return new AddNewConfigLayoutBinding((ConstraintLayout) rootView, iconErrorContent, iconErrorName,
                newConfigTxt, newEnvName);
        }
        // getResourceName turns the numeric ID into its package:type/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
