/*
 * Binds the network error panel. Its refresh button is found by id and the panel itself is the
 * root, so bind needs only one lookup and throws naming btn_refresh when that button is absent.
 * ActivityWebBinding calls bind on the included view.
 */
package com.velvefen.manager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvefen.manager.R;

/**
 * Typed handles to the views of network_error. Its root is ll_net_error itself, so llNetError is
 * the root even when an include gives the root another id.
 */
public final class NetworkErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final LinearLayout llNetError;

  private NetworkErrorBinding(@NonNull LinearLayout rootView, @NonNull Button btnRefresh,
      @NonNull LinearLayout llNetError) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.llNetError = llNetError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NetworkErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NetworkErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation. addView below attaches it when attachToParent is true, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.network_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NetworkErrorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_refresh;
      // findChildViewById searches the children of rootView, not rootView itself.
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      // No lookup: the root is the panel, so this field and rootView are the same object.
      LinearLayout llNetError = (LinearLayout) rootView;

      return new NetworkErrorBinding((LinearLayout) rootView, btnRefresh, llNetError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only btn_refresh can reach here, since it is the one lookup.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
