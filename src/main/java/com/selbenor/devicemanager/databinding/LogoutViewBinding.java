/*
 * Binds the logout_view layout: a ScrollView root with a disconnect MaterialButton and TextViews
 * for the establishment, a title and the username. inflate creates the tree and passes its root to
 * bind, which looks up the four children in field order and throws a NullPointerException naming
 * the first missing ID. Only bind calls the private constructor, so every instance holds all four
 * views.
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
import com.selbenor.devicemanager.R;

public final class LogoutViewBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton disconnectButton;

    @NonNull
    public final TextView establishment;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView username;

    private LogoutViewBinding(@NonNull ScrollView rootView, @NonNull MaterialButton disconnectButton,
            @NonNull TextView establishment, @NonNull TextView title, @NonNull TextView username) {
        this.rootView = rootView;
        this.disconnectButton = disconnectButton;
        this.establishment = establishment;
        this.title = title;
        this.username = username;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static LogoutViewBinding inflate(@NonNull LayoutInflater inflater) {
        // The root comes back detached since there is no parent to attach to.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LogoutViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Detached inflation returns the root itself; a non-null parent only shapes its layout
        // params before the explicit addView.
        View root = inflater.inflate(R.layout.logout_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LogoutViewBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks out with id set to that view's ID, which the code after the block
        // reports by name.
        missingId: {
            id = R.id.disconnectButton;
            MaterialButton disconnectButton = ViewBindings.findChildViewById(rootView, id);
            if (disconnectButton == null) {
                break missingId;
            }
            id = R.id.establishment;
            TextView establishment = ViewBindings.findChildViewById(rootView, id);
            if (establishment == null) {
                break missingId;
            }
            // This is the same R.id.title constant used in LoginViewBinding, but the search is
            // limited to this root's tree.
            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }
            id = R.id.username;
            TextView username = ViewBindings.findChildViewById(rootView, id);
            if (username == null) {
                break missingId;
            }
            // The cast assumes a ScrollView root; any other type throws ClassCastException.
            return new LogoutViewBinding((ScrollView) rootView, disconnectButton, establishment, title, username);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
