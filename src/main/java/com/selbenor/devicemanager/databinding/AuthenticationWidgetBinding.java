/*
 * Gives typed access to the authentication_widget layout: a Button and two TextViews found by ID,
 * plus the RelativeLayout root. The root is exposed twice, as the private rootView returned by
 * getRoot and as the public widgetLayout, and both fields hold the same object. inflate creates
 * the tree and delegates to bind, which searches the children in order and throws a
 * NullPointerException carrying the resource name of the first one missing.
 */
package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbenor.devicemanager.R;

public final class AuthenticationWidgetBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final Button widgetButton;

    @NonNull
    public final TextView widgetEstablishmentName;

    @NonNull
    public final RelativeLayout widgetLayout;

    @NonNull
    public final TextView widgetText;

    private AuthenticationWidgetBinding(@NonNull RelativeLayout rootView, @NonNull Button widgetButton,
            @NonNull TextView widgetEstablishmentName, @NonNull RelativeLayout widgetLayout,
            @NonNull TextView widgetText) {
        this.rootView = rootView;
        this.widgetButton = widgetButton;
        this.widgetEstablishmentName = widgetEstablishmentName;
        this.widgetLayout = widgetLayout;
        this.widgetText = widgetText;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AuthenticationWidgetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AuthenticationWidgetBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Detached inflation returns the root itself; attaching happens only through the explicit
        // addView.
        View root = inflater.inflate(R.layout.authentication_widget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AuthenticationWidgetBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup records its ID in id before searching, so a break out of this block reports
        // the view that was not found.
        missingId: {
            id = R.id.widget_button;
            Button widgetButton = ViewBindings.findChildViewById(rootView, id);
            if (widgetButton == null) {
                break missingId;
            }
            id = R.id.widget_establishment_name;
            TextView widgetEstablishmentName = ViewBindings.findChildViewById(rootView, id);
            if (widgetEstablishmentName == null) {
                break missingId;
            }

            // widgetLayout is not looked up at all; it is the root itself, so it can never be
            // missing and is the same object passed as rootView below.
            RelativeLayout widgetLayout = (RelativeLayout) rootView;

            id = R.id.widget_text;
            TextView widgetText = ViewBindings.findChildViewById(rootView, id);
            if (widgetText == null) {
                break missingId;
            }

            return new AuthenticationWidgetBinding((RelativeLayout) rootView, widgetButton, widgetEstablishmentName,
                widgetLayout, widgetText);
        }
        // id here is whichever of widget_button, widget_establishment_name or widget_text failed,
        // since the widgetLayout step has no break.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
