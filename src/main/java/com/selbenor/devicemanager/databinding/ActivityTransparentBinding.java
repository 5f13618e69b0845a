package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbenor.devicemanager.R;

/**
 * rootView and rootLockActivity always refer to the same RelativeLayout, since the layout's root
 * carries that id.
 */
public final class ActivityTransparentBinding implements ViewBinding {
    public final TextView appMessage;
    public final ImageView lockImg;
    public final RecyclerView recycler;
    public final RelativeLayout rootLockActivity;
    private final RelativeLayout rootView;

    private ActivityTransparentBinding(RelativeLayout rootView2, TextView appMessage2, ImageView lockImg2, RecyclerView recycler2, RelativeLayout rootLockActivity2) {
        this.rootView = rootView2;
        this.appMessage = appMessage2;
        this.lockImg = lockImg2;
        this.recycler = recycler2;
        this.rootLockActivity = rootLockActivity2;
    }

    @Override // androidx.viewbinding.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static ActivityTransparentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityTransparentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached with the parent passed, so the parent's layout params are applied to
        // the root without adding it.
        View root = inflater.inflate(R.layout.activity_transparent, parent, false);
        if (attachToParent) {
            // Parent must be non-null when attachToParent is true, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityTransparentBinding bind(View rootView2) {
        // id is updated before each lookup, so on failure it names the first child that came back
        // null.
        int id = R.id.app_message;
        TextView appMessage2 = (TextView) ViewBindings.findChildViewById(rootView2, R.id.app_message);
        if (appMessage2 != null) {
            id = R.id.lock_img;
            ImageView lockImg2 = (ImageView) ViewBindings.findChildViewById(rootView2, R.id.lock_img);
            if (lockImg2 != null) {
                id = R.id.recycler;
                RecyclerView recycler2 = (RecyclerView) ViewBindings.findChildViewById(rootView2, R.id.recycler);
                if (recycler2 != null) {
                    // The root itself is the root_lock_activity view, so it must be a
                    // RelativeLayout or this cast fails.
                    RelativeLayout rootLockActivity2 = (RelativeLayout) rootView2;
                    return new ActivityTransparentBinding((RelativeLayout) rootView2, appMessage2, lockImg2, recycler2, rootLockActivity2);
                }
            }
        }
        String missingId = rootView2.getResources().getResourceName(id);
        // Missing children surface as NullPointerException carrying the id's full resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
