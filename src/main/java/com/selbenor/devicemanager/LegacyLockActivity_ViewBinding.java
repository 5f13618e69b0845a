package com.selbenor.devicemanager;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Holds the activity between binding and unbind so unbind can clear the same fields it set.
 */
public final class LegacyLockActivity_ViewBinding implements Unbinder {
    private LegacyLockActivity target;

    public LegacyLockActivity_ViewBinding(LegacyLockActivity target) {
        // The lookups run against the window's decor view, so the content view must be set before
        // this constructor.
        this(target, target.getWindow().getDecorView());
    }

    public LegacyLockActivity_ViewBinding(LegacyLockActivity target, View source) {
        this.target = target;
        target.rootLayout = Utils.findRequiredView(source, R.id.root_lock_activity, "field 'rootLayout'");
        target.applicationMessage = Utils.findRequiredViewAsType(source, R.id.app_message, "field 'applicationMessage'", TextView.class);
    }

    @Override // butterknife.Unbinder
    public void unbind() {
        LegacyLockActivity target = this.target;
        if (target == null) {
            // A second unbind throws rather than doing nothing, so each binding must be unbound
            // exactly once.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.rootLayout = null;
        target.applicationMessage = null;
    }
}
