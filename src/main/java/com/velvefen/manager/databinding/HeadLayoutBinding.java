/*
 * Finds the title bar's back button and title under a given root and keeps them as typed fields.
 * inflate creates the layout, adds it to a parent only when asked, then binds it. bind throws on
 * the first missing id.
 */
package com.velvefen.manager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvefen.manager.R;

/**
 * Typed handles to the views of head_layout, the title bar with its back button.
 */
public final class HeadLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button headBackButton;

  @NonNull
  public final TextView headTitleView;

  private HeadLayoutBinding(@NonNull RelativeLayout rootView, @NonNull Button headBackButton,
      @NonNull TextView headTitleView) {
    this.rootView = rootView;
    this.headBackButton = headBackButton;
    this.headTitleView = headTitleView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeadLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeadLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens below and needs a non-null
    // parent when asked for.
    View root = inflater.inflate(R.layout.head_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeadLayoutBinding bind(@NonNull View rootView) {
    // Holds the id last looked up, so the exception below names the view that was missing.
    int id;
    missingId: {
      id = R.id.head_back_button;
      Button headBackButton = ViewBindings.findChildViewById(rootView, id);
      if (headBackButton == null) {
        break missingId;
      }

      id = R.id.head_titleView;
      TextView headTitleView = ViewBindings.findChildViewById(rootView, id);
      if (headTitleView == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so head_layout's root must be a RelativeLayout.
      return new HeadLayoutBinding((RelativeLayout) rootView, headBackButton, headTitleView);
    }
    // Reached only through a break from the labeled block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
