package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbenor.devicemanager.R;

/**
 * Binds the two log buttons and the switch; all three children are required.
 */
public final class ActivitySupportBinding implements ViewBinding {
    public final Button extractLogs;
    private final ConstraintLayout rootView;
    public final SwitchCompat toggleBlockedParametersSwitch;
    public final Button uploadLogs;

    private ActivitySupportBinding(ConstraintLayout rootView2, Button extractLogs2, SwitchCompat toggleBlockedParametersSwitch2, Button uploadLogs2) {
        this.rootView = rootView2;
        this.extractLogs = extractLogs2;
        this.toggleBlockedParametersSwitch = toggleBlockedParametersSwitch2;
        this.uploadLogs = uploadLogs2;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivitySupportBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySupportBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached with the parent passed, so the parent's layout params are applied to
        // the root without adding it.
        View root = inflater.inflate(R.layout.activity_support, parent, false);
        if (attachToParent) {
            // Parent must be non-null when attachToParent is true, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySupportBinding bind(View rootView2) {
        // id is advanced before each lookup, so if both the switch and upload button are absent
        // only the switch is reported.
        int id = R.id.extract_logs;
        Button extractLogs2 = (Button) ViewBindings.findChildViewById(rootView2, R.id.extract_logs);
        if (extractLogs2 != null) {
            id = R.id.toggle_blocked_parameters_switch;
            SwitchCompat toggleBlockedParametersSwitch2 = (SwitchCompat) ViewBindings.findChildViewById(rootView2, R.id.toggle_blocked_parameters_switch);
            if (toggleBlockedParametersSwitch2 != null) {
                id = R.id.upload_logs;
                Button uploadLogs2 = (Button) ViewBindings.findChildViewById(rootView2, R.id.upload_logs);
                if (uploadLogs2 != null) {
                    // The root must be a ConstraintLayout; any other root type fails this cast
                    // with ClassCastException.
                    return new ActivitySupportBinding((ConstraintLayout) rootView2, extractLogs2, toggleBlockedParametersSwitch2, uploadLogs2);
                }
            }
        }
        String missingId = rootView2.getResources().getResourceName(id);
        // Missing children surface as NullPointerException carrying the id's full resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
