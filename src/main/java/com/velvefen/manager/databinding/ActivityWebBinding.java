/*
 * Looks up the web screen's required views once, by id, and keeps them as typed fields; the
 * network include is bound through its own NetworkErrorBinding. inflate never attaches during
 * inflation and adds the root afterwards only when asked, then calls bind, which throws naming the
 * first missing id.
 */
package com.velvefen.manager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvefen.manager.R;

/**
 * Typed handles to the views of activity_web; AgentWeb puts its WebView in container. All fields
 * are non-null after bind.
 */
public final class ActivityWebBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final NetworkErrorBinding network;

  @NonNull
  public final TextView tvVersion;

  private ActivityWebBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
      @NonNull RelativeLayout mainLayout, @NonNull NetworkErrorBinding network,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.container = container;
    this.mainLayout = mainLayout;
    this.network = network;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. When attachToParent is true, the parent must be
    // non-null, or addView throws.
    View root = inflater.inflate(R.layout.activity_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebBinding bind(@NonNull View rootView) {
    // Always holds the id being looked up, so after a break it names the view that was missing.
    int id;
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.mainLayout;
      RelativeLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.network;
      // Found as a plain View by the id the include gives it; its children are then bound by
      // NetworkErrorBinding.
      View network = ViewBindings.findChildViewById(rootView, id);
      if (network == null) {
        break missingId;
      }
      NetworkErrorBinding binding_network = NetworkErrorBinding.bind(network);

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The root is cast, not looked up, so the layout's root must be a FrameLayout.
      return new ActivityWebBinding((FrameLayout) rootView, container, mainLayout,
          binding_network, tvVersion);
    }
    // Reached only through a break: getResourceName turns the id into its package:type/name form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
