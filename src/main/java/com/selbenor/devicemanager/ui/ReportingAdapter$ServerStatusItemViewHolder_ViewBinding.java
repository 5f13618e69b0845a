/*
 * Connects a server-status row's holder to its two TextViews. The constructor looks up the views
 * with ids item and status inside the row and stores them in the holder's textView and status
 * fields. unbind nulls both fields and drops the stored holder.
 */
package com.selbenor.devicemanager.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbenor.devicemanager.R;

public final class ReportingAdapter$ServerStatusItemViewHolder_ViewBinding implements Unbinder {
    private ReportingAdapter.ServerStatusItemViewHolder target;

    public ReportingAdapter$ServerStatusItemViewHolder_ViewBinding(ReportingAdapter.ServerStatusItemViewHolder target,
            View view) {
        this.target = target;
        target.textView = Utils.findRequiredViewAsType(view, R.id.item, "field 'textView'", TextView.class);
        target.status = Utils.findRequiredViewAsType(view, R.id.status, "field 'status'", TextView.class);
    }

    @Override
    public void unbind() {
        ReportingAdapter.ServerStatusItemViewHolder target = this.target;
        if (target == null) {
            // A second unbind finds target already null and fails here instead of clearing the
            // fields again.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.textView = null;
        target.status = null;
    }
}
