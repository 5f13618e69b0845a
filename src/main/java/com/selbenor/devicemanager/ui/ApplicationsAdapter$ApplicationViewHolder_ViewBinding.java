/*
 * Binds a row view's image and text children to an application view holder's fields and releases
 * them again. The constructor looks up each view by id and expected type and fails if it is
 * absent. unbind drops the holder reference first and then nulls both fields.
 */
package com.selbenor.devicemanager.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbenor.devicemanager.R;

/**
 * Fills the holder's icon button and label from a row view and clears them again on unbind.
 */
public final class ApplicationsAdapter$ApplicationViewHolder_ViewBinding implements Unbinder {
    private ApplicationsAdapter.ApplicationViewHolder target;

    public ApplicationsAdapter$ApplicationViewHolder_ViewBinding(ApplicationsAdapter.ApplicationViewHolder target, View view) {
        this.target = target;
        target.imageButton = Utils.findRequiredViewAsType(view, R.id.image, "field 'imageButton'", ImageButton.class);
        target.textView = Utils.findRequiredViewAsType(view, R.id.text, "field 'textView'", TextView.class);
    }

    @Override
    public void unbind() {
        ApplicationsAdapter.ApplicationViewHolder target = this.target;
        // A second unbind finds the reference already cleared and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.imageButton = null;
        target.textView = null;
    }
}
