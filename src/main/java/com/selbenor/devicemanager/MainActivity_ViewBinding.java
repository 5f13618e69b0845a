package com.selbenor.devicemanager;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public final class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target) {
        // Searches the window's decor view, so the activity's layout must already be set or the
        // required lookups below fail.
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;
        // Each lookup throws if the id is absent or the view is not of the given type, so later
        // fields stay unset after a failure.
        target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
        target.spinner = Utils.findRequiredViewAsType(source, R.id.env_spinner, "field 'spinner'", Spinner.class);
        target.validateButton = Utils.findRequiredViewAsType(source, R.id.env_validate_button, "field 'validateButton'", Button.class);
        target.addNewEnvButton = Utils.findRequiredViewAsType(source, R.id.add_env_button, "field 'addNewEnvButton'", Button.class);
    }

    @Override // butterknife.Unbinder
    public void unbind() {
        MainActivity target = this.target;
        // Unbinding twice throws; the reference cleared below is what the next call detects.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.recycler = null;
        target.spinner = null;
        target.validateButton = null;
        target.addNewEnvButton = null;
    }
}
