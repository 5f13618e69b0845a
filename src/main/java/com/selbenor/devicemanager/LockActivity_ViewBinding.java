package com.selbenor.devicemanager;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public final class LockActivity_ViewBinding implements Unbinder {
    private LockActivity target;

    public LockActivity_ViewBinding(LockActivity target) {
        // Searches the window's decor view, so setContentView must have run first or the required
        // lookups below fail.
        this(target, target.getWindow().getDecorView());
    }

    public LockActivity_ViewBinding(LockActivity target, View source) {
        this.target = target;
        // Each required lookup throws if the id is absent or the view has another type, so binding
        // stops at the first bad field.
        target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
        target.rootLayout = Utils.findRequiredView(source, R.id.root_lock_activity, "field 'rootLayout'");
        target.applicationMessage = Utils.findRequiredViewAsType(source, R.id.app_message, "field 'applicationMessage'", TextView.class);
        target.lockImage = Utils.findRequiredViewAsType(source, R.id.lock_img, "field 'lockImage'", ImageView.class);
    }

    @Override // butterknife.Unbinder
    public void unbind() {
        LockActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The binding reference is cleared first so that any later unbind hits the check above.
        this.target = null;
        target.recycler = null;
        target.rootLayout = null;
        target.applicationMessage = null;
        target.lockImage = null;
    }
}
