/*
 * Fills a status row holder's textView and status fields with the TextViews whose ids are item and
 * status, found inside the row view passed to the constructor.
 */
package com.selbenor.devicemanager.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbenor.devicemanager.R;

public final class ReportingAdapter$StatusItemViewHolder_ViewBinding implements Unbinder {
    private ReportingAdapter.StatusItemViewHolder target;

    public ReportingAdapter$StatusItemViewHolder_ViewBinding(ReportingAdapter.StatusItemViewHolder target, View view) {
        this.target = target;
        target.textView = Utils.findRequiredViewAsType(view, R.id.item, "field 'textView'", TextView.class);
        target.status = Utils.findRequiredViewAsType(view, R.id.status, "field 'status'", TextView.class);
    }

    @Override
    public void unbind() {
        ReportingAdapter.StatusItemViewHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target before the fields makes any later unbind call throw instead of nulling
        // the holder's fields twice.
        this.target = null;

        target.textView = null;
        target.status = null;
    }
}
