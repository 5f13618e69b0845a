/*
 * Holds just the RelativeLayout root of the authentication_logo layout, with no child views bound
 * by ID. inflate builds the view and bind wraps it.
 */
package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selbenor.devicemanager.R;

public final class AuthenticationLogoBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    private AuthenticationLogoBinding(@NonNull RelativeLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AuthenticationLogoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AuthenticationLogoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated detached so the root is returned; the parent, if any, only supplies layout
        // params before the optional addView.
        View root = inflater.inflate(R.layout.authentication_logo, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AuthenticationLogoBinding bind(@NonNull View rootView) {
        // With no child lookups to fail, this is the only check; a null root throws here instead
        // of being wrapped into a binding whose getRoot returns null.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root of any type other than RelativeLayout throws ClassCastException here.
        return new AuthenticationLogoBinding((RelativeLayout) rootView);
    }
}
