/*
 * Exposes the views of the login_view layout as final fields under a ScrollView root: a connect
 * MaterialButton, login and password TextInputEditText fields each paired with its
 * TextInputLayout, and four TextViews for the establishment name and title, a credentials alert
 * and a heading. inflate builds the tree and hands the root to bind, which resolves all nine
 * children by ID and passes them to the private constructor. Each lookup can end the process with
 * a NullPointerException naming the missing ID, so a returned binding never holds a null view.
 * Edit fields and their wrapping layouts are separate fields, so both can be reached directly
 * without walking the hierarchy.
 */
package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selbenor.devicemanager.R;

public final class LoginViewBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton connectButton;

    @NonNull
    public final TextInputEditText editTextLogin;

    @NonNull
    public final TextInputLayout editTextLoginInputLayout;

    @NonNull
    public final TextInputEditText editTextPassword;

    @NonNull
    public final TextInputLayout editTextPasswordInputLayout;

    @NonNull
    public final TextView etablishmentName;

    @NonNull
    public final TextView etablishmentTitle;

    @NonNull
    public final TextView loginCredentialsAlert;

    @NonNull
    public final TextView title;

    /**
     * Parameters arrive in the same order bind finds them, and the private constructor means bind
     * is the only way to build an instance.
     */
    private LoginViewBinding(@NonNull ScrollView rootView, @NonNull MaterialButton connectButton,
            @NonNull TextInputEditText editTextLogin, @NonNull TextInputLayout editTextLoginInputLayout,
            @NonNull TextInputEditText editTextPassword, @NonNull TextInputLayout editTextPasswordInputLayout,
            @NonNull TextView etablishmentName, @NonNull TextView etablishmentTitle,
            @NonNull TextView loginCredentialsAlert, @NonNull TextView title) {
        this.rootView = rootView;
        this.connectButton = connectButton;
        this.editTextLogin = editTextLogin;
        this.editTextLoginInputLayout = editTextLoginInputLayout;
        this.editTextPassword = editTextPassword;
        this.editTextPasswordInputLayout = editTextPasswordInputLayout;
        this.etablishmentName = etablishmentName;
        this.etablishmentTitle = etablishmentTitle;
        this.loginCredentialsAlert = loginCredentialsAlert;
        this.title = title;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static LoginViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LoginViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attach false returns the ScrollView root itself; the parent, when present, only supplies
        // layout params until the manual addView.
        View root = inflater.inflate(R.layout.login_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LoginViewBinding bind(@NonNull View rootView) {
        int id;
        // Before each search id is set to the view's ID; a failed search breaks out with that ID
        // still in place for the error message.
        missingId: {
            id = R.id.connectButton;
            MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) {
                break missingId;
            }
            // The edit field is looked up before its wrapping TextInputLayout, and each is
            // searched for separately by its own ID, so either can be the one reported missing.
            id = R.id.editTextLogin;
            TextInputEditText editTextLogin = ViewBindings.findChildViewById(rootView, id);
            if (editTextLogin == null) {
                break missingId;
            }
            id = R.id.editTextLoginInputLayout;
            TextInputLayout editTextLoginInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (editTextLoginInputLayout == null) {
                break missingId;
            }
            id = R.id.editTextPassword;
            TextInputEditText editTextPassword = ViewBindings.findChildViewById(rootView, id);
            if (editTextPassword == null) {
                break missingId;
            }
            id = R.id.editTextPasswordInputLayout;
            TextInputLayout editTextPasswordInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (editTextPasswordInputLayout == null) {
                break missingId;
            }
            // etablishmentName and etablishmentTitle are used as spelled; their IDs must match the
            // layout exactly for the lookup to succeed.
            id = R.id.etablishmentName;
            TextView etablishmentName = ViewBindings.findChildViewById(rootView, id);
            if (etablishmentName == null) {
                break missingId;
            }
            id = R.id.etablishmentTitle;
            TextView etablishmentTitle = ViewBindings.findChildViewById(rootView, id);
            if (etablishmentTitle == null) {
                break missingId;
            }
            id = R.id.loginCredentialsAlert;
            TextView loginCredentialsAlert = ViewBindings.findChildViewById(rootView, id);
            if (loginCredentialsAlert == null) {
                break missingId;
            }
            // R.id.title is one shared constant also used by LogoutViewBinding, but the search
            // only covers this root's tree, so the two layouts do not clash.
            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }
            // The cast assumes the top-level view is a ScrollView; another root type throws
            // ClassCastException.
            return new LoginViewBinding((ScrollView) rootView, connectButton, editTextLogin, editTextLoginInputLayout,
                editTextPassword, editTextPasswordInputLayout, etablishmentName, etablishmentTitle,
                loginCredentialsAlert, title);
        }
        // id holds the first of the nine IDs that failed, so the message names exactly one view
        // even if several are missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
