/*
 * Holds typed references to every view the push-settings layout must contain, so callers reach its
 * buttons, status texts and nested header without their own ID lookups. Instances come only from
 * inflate, which inflates the layout and passes its root to bind, or from bind on an already
 * inflated view. bind looks up each child in a fixed order and either returns a complete binding
 * or throws naming the first absent ID. The header child is wrapped in its own HeadLayoutBinding.
 */
package com.velvefen.manager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvefen.manager.R;

public final class ActivityPushSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnIntoSetting;

  @NonNull
  public final Button btnReconnect;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final Button btnUploadLogs;

  @NonNull
  public final HeadLayoutBinding head;

  @NonNull
  public final TextView tvAliasState;

  @NonNull
  public final TextView tvConnectionState;

  private ActivityPushSettingBinding(@NonNull LinearLayout rootView, @NonNull Button btnIntoSetting,
      @NonNull Button btnReconnect, @NonNull Button btnReset, @NonNull Button btnUploadLogs,
      @NonNull HeadLayoutBinding head, @NonNull TextView tvAliasState,
      @NonNull TextView tvConnectionState) {
    this.rootView = rootView;
    this.btnIntoSetting = btnIntoSetting;
    this.btnReconnect = btnReconnect;
    this.btnReset = btnReset;
    this.btnUploadLogs = btnUploadLogs;
    this.head = head;
    this.tvAliasState = tvAliasState;
    this.tvConnectionState = tvConnectionState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPushSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPushSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, so the returned view is the layout root rather
    // than the parent; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_push_setting, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPushSettingBinding bind(@NonNull View rootView) {
    int id;
    // Every break leaves this labeled block and skips the return, so id still holds the ID that
    // was just not found, and the code below reports it.
    missingId: {
      id = R.id.btn_into_setting;
      Button btnIntoSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnIntoSetting == null) {
        break missingId;
      }

      id = R.id.btn_reconnect;
      Button btnReconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnReconnect == null) {
        break missingId;
      }

      id = R.id.btn_reset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btn_upload_logs;
      Button btnUploadLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadLogs == null) {
        break missingId;
      }

      id = R.id.head;
      View head = ViewBindings.findChildViewById(rootView, id);
      if (head == null) {
        break missingId;
      }
      // The header is an included layout, so its plain View is bound into a nested binding rather
      // than stored directly.
      HeadLayoutBinding binding_head = HeadLayoutBinding.bind(head);

      id = R.id.tv_alias_state;
      TextView tvAliasState = ViewBindings.findChildViewById(rootView, id);
      if (tvAliasState == null) {
        break missingId;
      }

      id = R.id.tv_connection_state;
      TextView tvConnectionState = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionState == null) {
        break missingId;
      }

      // Assumes the layout root is a LinearLayout; any other root type fails here with a
      // ClassCastException.
      return new ActivityPushSettingBinding((LinearLayout) rootView, btnIntoSetting, btnReconnect,
          btnReset, btnUploadLogs, binding_head, tvAliasState, tvConnectionState);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
