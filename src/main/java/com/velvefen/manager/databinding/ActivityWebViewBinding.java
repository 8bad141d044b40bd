/*
 * Holds typed references to the web-view screen's container, network-error panel, version text and
 * a WebView from the com.tencent.smtt SDK. inflate inflates the layout without attaching it, adds
 * it to the parent only when asked, then hands the root to bind. bind resolves each required child
 * and throws on the first one that is absent. The network child is an included layout wrapped in
 * its own NetworkErrorBinding.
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
import com.tencent.smtt.sdk.WebView;

public final class ActivityWebViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final NetworkErrorBinding network;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final WebView webView;

  private ActivityWebViewBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout mainLayout,
      @NonNull NetworkErrorBinding network, @NonNull TextView tvVersion, @NonNull WebView webView) {
    this.rootView = rootView;
    this.mainLayout = mainLayout;
    this.network = network;
    this.tvVersion = tvVersion;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated root as the return value even when a parent is given, so
    // bind receives the layout's own root.
    View root = inflater.inflate(R.layout.activity_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebViewBinding bind(@NonNull View rootView) {
    int id;
    // A break jumps to the error path with id naming the failed lookup. For example, a missing
    // tv_version skips the webView lookup and reports that ID's resource name.
    missingId: {
      id = R.id.mainLayout;
      RelativeLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.network;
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

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout.
      return new ActivityWebViewBinding((FrameLayout) rootView, mainLayout, binding_network,
          tvVersion, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
