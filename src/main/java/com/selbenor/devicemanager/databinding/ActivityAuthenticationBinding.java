package com.selbenor.devicemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbenor.devicemanager.R;

/**
 * Each public field wraps an included layout, so each of these three children carries its own
 * nested binding.
 */
public final class ActivityAuthenticationBinding implements ViewBinding {
    public final LoadingViewBinding loadingView;
    public final LoginViewBinding loginView;
    public final LogoutViewBinding logoutView;
    private final FrameLayout rootView;

    private ActivityAuthenticationBinding(FrameLayout rootView2, LoadingViewBinding loadingView2, LoginViewBinding loginView2, LogoutViewBinding logoutView2) {
        this.rootView = rootView2;
        this.loadingView = loadingView2;
        this.loginView = loginView2;
        this.logoutView = logoutView2;
    }

    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivityAuthenticationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityAuthenticationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so the root is returned directly; the parent is still passed
        // so its layout params apply to the root.
        View root = inflater.inflate(R.layout.activity_authentication, parent, false);
        if (attachToParent) {
            // Parent must be non-null whenever attachToParent is true, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAuthenticationBinding bind(View rootView2) {
        View view = ViewBindings.findChildViewById(rootView2, R.id.loading_view);
        // i follows the id being checked, so the exception below names the first missing child
        // rather than the last.
        int i = R.id.loading_view;
        if (view != null) {
            LoadingViewBinding loadingViewBinding = LoadingViewBinding.bind(view);
            View view2 = ViewBindings.findChildViewById(rootView2, R.id.login_view);
            int i2 = R.id.login_view;
            if (view2 != null) {
                LoginViewBinding loginViewBinding = LoginViewBinding.bind(view2);
                View view3 = ViewBindings.findChildViewById(rootView2, R.id.logout_view);
                int i3 = R.id.logout_view;
                if (view3 != null) {
                    // Each nested bind may throw for its own missing children, and rootView2 must
                    // be a FrameLayout or the cast fails.
                    return new ActivityAuthenticationBinding((FrameLayout) rootView2, loadingViewBinding, loginViewBinding, LogoutViewBinding.bind(view3));
                }
                i = i3;
            } else {
                i = i2;
            }
        }
        String missingId = rootView2.getResources().getResourceName(i);
        // Missing children surface as NullPointerException carrying the id's full resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
