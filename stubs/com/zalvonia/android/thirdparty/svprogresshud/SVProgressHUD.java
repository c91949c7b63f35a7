/* Stand-in for SVProgressHUD (not served): a status over a mask that covers the activity and takes its touches. */
package com.zalvonia.android.thirdparty.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SVProgressHUD {
    public enum SVProgressHUDMaskType {
        Black
    }

    private final Context context;
    private FrameLayout mask;

    public SVProgressHUD(Context context) {
        this.context = context;
    }

    /**
     * maskType is ignored here, and every status gets the same translucent black, touch-absorbing
     * mask; the real library picks the mask style from the type.
     */
    public void showWithStatus(String status, SVProgressHUDMaskType maskType) {
        dismiss();
        mask = new FrameLayout(context);
        mask.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        mask.setClickable(true);
        TextView label = new TextView(context);
        label.setText(status);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
        label.setPadding(32, 32, 32, 32);
        mask.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(mask);
    }

    public void dismiss() {
        if (mask != null && mask.getParent() != null) {
            ((ViewGroup) mask.getParent()).removeView(mask);
        }
        mask = null;
    }
}
