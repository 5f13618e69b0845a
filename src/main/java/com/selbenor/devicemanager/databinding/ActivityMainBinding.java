package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbenor.devicemanager.R;

/**
 * All four children are required; a layout lacking any of them cannot be bound.
 */
public final class ActivityMainBinding implements ViewBinding {
    public final AppCompatButton addEnvButton;
    public final AppCompatSpinner envSpinner;
    public final AppCompatButton envValidateButton;
    public final RecyclerView recycler;
    private final ConstraintLayout rootView;

    private ActivityMainBinding(ConstraintLayout rootView2, AppCompatButton addEnvButton2, AppCompatSpinner envSpinner2, AppCompatButton envValidateButton2, RecyclerView recycler2) {
        this.rootView = rootView2;
        this.addEnvButton = addEnvButton2;
        this.envSpinner = envSpinner2;
        this.envValidateButton = envValidateButton2;
        this.recycler = recycler2;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached with the parent passed, so the parent's layout params are applied to
        // the root without adding it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Parent must be non-null when attachToParent is true, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView2) {
        // id is advanced before each lookup in the order add button, spinner, validate button,
        // recycler, so only the first missing one is reported.
        int id = R.id.add_env_button;
        AppCompatButton addEnvButton2 = (AppCompatButton) ViewBindings.findChildViewById(rootView2, R.id.add_env_button);
        if (addEnvButton2 != null) {
            id = R.id.env_spinner;
            AppCompatSpinner envSpinner2 = (AppCompatSpinner) ViewBindings.findChildViewById(rootView2, R.id.env_spinner);
            if (envSpinner2 != null) {
                id = R.id.env_validate_button;
                AppCompatButton envValidateButton2 = (AppCompatButton) ViewBindings.findChildViewById(rootView2, R.id.env_validate_button);
                if (envValidateButton2 != null) {
                    id = R.id.recycler;
                    RecyclerView recycler2 = (RecyclerView) ViewBindings.findChildViewById(rootView2, R.id.recycler);
                    if (recycler2 != null) {
                        // The root must be a ConstraintLayout; any other root type fails this cast
                        // with ClassCastException.
                        return new ActivityMainBinding((ConstraintLayout) rootView2, addEnvButton2, envSpinner2, envValidateButton2, recycler2);
                    }
                }
            }
        }
        String missingId = rootView2.getResources().getResourceName(id);
        // Missing children surface as NullPointerException carrying the id's full resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
