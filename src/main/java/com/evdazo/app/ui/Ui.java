/*
 * Static helpers that build styled buttons, text views and linear-layout params in code,
 * converting dp values to pixels by screen density, and start the paywall screen with a reason
 * attached.
 */
package com.evdazo.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdazo.app.R;

/** Tiny view-building helpers. */
final class Ui {

    private Ui() {
    }

    static int dp(Context context, int value) {
        // Scales by display density and rounds to the nearest pixel, e.g. 48dp at density 2.75
        // gives 132px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A primary or secondary action button. */
    static Button button(Context context, String label, boolean primary) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(15);
        // Primary buttons take the surface colour for text, secondary ones the primary colour,
        // each with its own background drawable.
        button.setTextColor(context.getColor(primary ? R.color.surface : R.color.primary));
        button.setBackgroundResource(
                primary ? R.drawable.bg_button_primary : R.drawable.bg_button_secondary);
        // Keeps the label's own casing.
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 48));
        return button;
    }

    static TextView text(Context context, String value, int sizeSp, int colorRes) {
        TextView view = new TextView(context);
        view.setText(value);
        // The int overload reads the size as sp.
        view.setTextSize(sizeSp);
        view.setTextColor(context.getColor(colorRes));
        view.setLineSpacing(0f, 1.15f);
        return view;
    }

    static LinearLayout.LayoutParams matchWrap(Context context, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the top margin is set, converted from dp.
        params.topMargin = dp(context, topMarginDp);
        return params;
    }

    /** Opens the paywall, passing along the reason it was shown. */
    static void openPaywall(Activity activity, String reason) {
        Intent intent = new Intent(activity, PaywallActivity.class);
        // The reason goes as a string extra under the key PaywallActivity declares.
        intent.putExtra(PaywallActivity.EXTRA_REASON, reason);
        activity.startActivity(intent);
    }
}
