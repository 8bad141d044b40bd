// Stand-in for the Kongzue Dialog library (not served by any registry): only the members this app calls.
package com.kongzue.dialog.v3;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A menu shown at the bottom of the screen: one row per item, then a cancel row. */
public class BottomMenu {

    public interface OnMenuItemClickListener {
        void onClick(String text, int index);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /** Returns true to keep the menu open. */
    public interface OnDialogButtonClickListener {
        boolean onClick(BottomMenu dialog, View v);
    }

    private final Dialog dialog;
    private OnDismissListener onDismissListener;
    private OnDialogButtonClickListener onCancelButtonClickListener;

    private BottomMenu(Activity activity, String[] items, OnMenuItemClickListener listener) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < items.length; i++) {
            final String text = items[i];
            final int index = i;
            TextView item = row(activity, text);
            item.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(text, index);
                }
                dialog.dismiss();
            });
            layout.addView(item);
        }
        View gap = new View(activity);
        gap.setBackgroundColor(0xFFEEEEEE);
        layout.addView(gap, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 8)));
        TextView cancel = row(activity, "取消");
        cancel.setOnClickListener(v -> {
            if (onCancelButtonClickListener == null || !onCancelButtonClickListener.onClick(this, v)) {
                dialog.dismiss();
            }
        });
        layout.addView(cancel);

        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> {
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Builds and shows the menu; the listener gets the tapped item before the menu closes. */
    public static BottomMenu show(Activity activity, String[] items, OnMenuItemClickListener listener) {
        BottomMenu menu = new BottomMenu(activity, items, listener);
        menu.dialog.show();
        return menu;
    }

    /** Runs whenever the menu closes. */
    public BottomMenu setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    public BottomMenu setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /** Runs when cancel is tapped; the menu stays open only if it returns true. */
    public BottomMenu setOnCancelButtonClickListener(OnDialogButtonClickListener listener) {
        this.onCancelButtonClickListener = listener;
        return this;
    }

    private static TextView row(Activity activity, String text) {
        TextView row = new TextView(activity);
        row.setText(text);
        row.setTextColor(0xFF333333);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setGravity(Gravity.CENTER);
        row.setClickable(true);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52)));
        return row;
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
