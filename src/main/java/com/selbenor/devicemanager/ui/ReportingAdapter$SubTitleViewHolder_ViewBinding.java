/*
 * Hands a subtitle row holder its TextView: the constructor looks up id text in the row and
 * assigns it to textView, and unbind sets that field and the stored holder back to null.
 */
package com.selbenor.devicemanager.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbenor.devicemanager.R;

public final class ReportingAdapter$SubTitleViewHolder_ViewBinding implements Unbinder {
    private ReportingAdapter.SubTitleViewHolder target;

    public ReportingAdapter$SubTitleViewHolder_ViewBinding(ReportingAdapter.SubTitleViewHolder target, View view) {
        this.target = target;
        target.textView = Utils.findRequiredViewAsType(view, R.id.text, "field 'textView'", TextView.class);
    }

    @Override
    public void unbind() {
        ReportingAdapter.SubTitleViewHolder target = this.target;
        if (target == null) {
            // Reached when unbind is called again after the first call has already cleared target.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.textView = null;
    }
}
