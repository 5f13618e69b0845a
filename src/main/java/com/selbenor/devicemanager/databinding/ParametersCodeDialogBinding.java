/*
 * Gives typed references to the parameters_code_dialog layout: a TextInputEditText for the code
 * and the TextInputLayout that wraps it, under a ConstraintLayout root. inflate creates the views
 * and calls bind, which finds the input before its layout and throws a NullPointerException naming
 * the first missing ID. The private constructor is reached only through bind, so both fields are
 * non-null in any instance.
 */
package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selbenor.devicemanager.R;

public final class ParametersCodeDialogBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextInputEditText parametersCodeInput;

    @NonNull
    public final TextInputLayout parametersCodeInputLayout;

    private ParametersCodeDialogBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextInputEditText parametersCodeInput,
            @NonNull TextInputLayout parametersCodeInputLayout) {
        this.rootView = rootView;
        this.parametersCodeInput = parametersCodeInput;
        this.parametersCodeInputLayout = parametersCodeInputLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ParametersCodeDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // The one-argument form leaves the root detached, with no parent to take layout params
        // from.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ParametersCodeDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attach false keeps the inflated root as the return value; attaching, if asked for, is
        // done by addView just below.
        View root = inflater.inflate(R.layout.parameters_code_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ParametersCodeDialogBinding bind(@NonNull View rootView) {
        int id;
        // The edit field is searched first, so if both views are absent the exception names
        // parameters_code_input.
        missingId: {
            id = R.id.parameters_code_input;
            TextInputEditText parametersCodeInput = ViewBindings.findChildViewById(rootView, id);
            if (parametersCodeInput == null) {
                break missingId;
            }
            id = R.id.parameters_code_input_layout;
            TextInputLayout parametersCodeInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (parametersCodeInputLayout == null) {
                break missingId;
            }
            // The cast assumes the layout's top-level view is a ConstraintLayout; another type
            // throws ClassCastException.
            return new ParametersCodeDialogBinding((ConstraintLayout) rootView, parametersCodeInput,
                parametersCodeInputLayout);
        }
        // Turns the numeric ID that failed into its resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
