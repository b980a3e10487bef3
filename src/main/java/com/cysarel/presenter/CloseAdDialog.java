/*
 * Builds and shows a confirmation dialog, made entirely in code, that asks whether to close an ad,
 * with a title, a reminder message and continue and skip buttons. All sizes are derived in the
 * constructor from the shorter screen side: width first, then height, padding and margin, each
 * from the one before. onCreate sizes the window, then builds the view tree into rootLayout and
 * installs it. applyOrientation only has an effect after onCreate has run. Either button dismisses
 * the dialog and then reports the choice to the optional CloseAdListener. Texts switch between two
 * fixed sets depending on whether the device language code contains "zh".
 */
package com.cysarel.presenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

class CloseAdDialog extends AlertDialog {

    CloseAdDialog(@NonNull Context context) {
        super(context);

        // screenWidth already holds the width from its field initializer, which runs after
        // super(context) returns. Keeping the smaller of width and height makes the size
        // independent of orientation. For a 1080 by 1920 screen this gives 1080, then dialogWidth
        // 907, dialogHeight 512, padding 51 and margin 25, each truncated by the int casts.
        if (screenWidth > getContext().getResources().getDisplayMetrics().heightPixels) {
            screenWidth = getContext().getResources().getDisplayMetrics().heightPixels;
        }
        dialogWidth = (int) (screenWidth * 0.84f);
        dialogHeight = (int) (dialogWidth * 0.565);
        padding = (int) (dialogHeight * 0.1);
        margin = (int) (padding * 0.5);

        setCanceledOnTouchOutside(false);
    }

    @SuppressLint("ResourceType")
    private void buildViews() {
        Context context = getContext();
        // rootLayout is a transparent wrapper around the white content box, so that
        // applyOrientation can rotate the whole dialog body as one view.
        rootLayout = new FrameLayout(context);
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rootLayoutParams.gravity = Gravity.CENTER;
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout contentLayout = new RelativeLayout(context);
        contentLayout.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                dialogWidth, dialogHeight);
        contentLayoutParams.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(contentLayoutParams);

        TextView titleView = new TextView(context);
        titleView.setText(getTitleText());
        titleView.setTextColor(0xFF333333);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        titleView.setBackgroundColor(0xFFEBEBEB);
        titleView.setPadding(padding, 0, 0, 0);
        // The title bar takes the top quarter of the content height, e.g. 128px when dialogHeight
        // is 512.
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (dialogHeight * 0.25));
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleView.setLayoutParams(titleLayoutParams);

        TextView reminderView = new TextView(context);
        reminderView.setText(getReminderText());
        reminderView.setTextColor(0xFF585858);
        reminderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        // The text size ends up in raw pixels at 5% of screenWidth, replacing the size set just
        // above, e.g. 54px when screenWidth is 1080.
        reminderView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 0.05f);
        reminderView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams reminderLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        reminderLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        reminderView.setLayoutParams(reminderLayoutParams);

        TextView continueView = new TextView(context);
        // An id is required because skipView positions itself relative to continueView through
        // RelativeLayout rules. View.generateViewId exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            continueView.setId(View.generateViewId());
        } else {
            continueView.setId(1);
        }
        continueView.setText(getContinueText());
        continueView.setTextColor(Color.WHITE);
        continueView.setGravity(Gravity.CENTER);
        continueView.setBackgroundColor(0xFF0D86EA);
        continueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        continueView.setIncludeFontPadding(false);
        // Integer division runs first: with padding 51, 51 / 3 * 2 gives 34px of horizontal
        // padding.
        continueView.setPadding(padding / 3 * 2, margin, padding / 3 * 2, margin);
        RelativeLayout.LayoutParams continueLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        continueLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        continueLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // With margin 25, 25 / 2 * 3 gives 36px, since the division truncates before the
        // multiplication.
        continueLayoutParams.rightMargin = margin / 2 * 3;
        continueLayoutParams.bottomMargin = margin;
        continueView.setLayoutParams(continueLayoutParams);
        continueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so it closes even when no listener
                // is set.
                dismiss();
                if (null != listener) {
                    listener.onContinue();
                }
            }
        });

        TextView skipView = new TextView(context);
        skipView.setText(getSkipText());
        skipView.setTextColor(0xFF8E8E8E);
        skipView.setGravity(Gravity.CENTER);
        skipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        RelativeLayout.LayoutParams skipLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The skip text shares the continue button's baseline and sits to its left, so the two
        // read as one row in the bottom right corner.
        skipLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, continueView.getId());
        skipLayoutParams.addRule(RelativeLayout.LEFT_OF, continueView.getId());
        skipLayoutParams.rightMargin = 2 * margin;
        skipView.setLayoutParams(skipLayoutParams);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (null != listener) {
                    listener.onSkip();
                }
            }
        });

        contentLayout.addView(titleView);
        contentLayout.addView(reminderView);
        contentLayout.addView(continueView);
        contentLayout.addView(skipView);

        rootLayout.addView(contentLayout);
    }

    private String getReminderText() {
        return isChineseLocale() ? "\u8df3\u8fc7\u5e7f\u544a\u5c06\u5931\u53bb\u5956\u52b1\uFF0C\u662F\u5426\u8df3\u8fc7\uFF1F" : "Closing ad will lose reward, still close?";
    }

    private String getSkipText() {
        return isChineseLocale() ? "\u8df3\u8fc7\u5e7f\u544a" : "Close";
    }

    private String getContinueText() {
        return isChineseLocale() ? "\u7ee7\u7eed\u64ad\u653e" : "Continue";
    }

    private String getTitleText() {
        return isChineseLocale() ? "\u5173\u95ed\u5e7f\u544a\uFF1F" : "Closing Ad?";
    }

    /**
     * Reads the locale from the resources configuration. A null locale or an empty language falls
     * back to the English texts.
     */
    private boolean isChineseLocale() {
        Locale locale = getContext().getResources().getConfiguration().locale;
        return (null != locale)
                && (!TextUtils.isEmpty(locale.getLanguage()))
                && locale.getLanguage().contains("zh");
    }

    // Orientation codes: 1 -> 90 degrees, 2 -> 270 degrees, 3 -> 180 degrees, anything else -> 0.
    void applyOrientation(int orientation) {
        // rootLayout exists only after onCreate has called buildViews, so an earlier call is
        // silently ignored.
        if (null == rootLayout) {
            return;
        }

        float rotation = 0f;
        if (orientation == 3) {
            rotation = 180f;
        } else if (orientation == 1) {
            rotation = 90f;
        } else if (orientation == 2) {
            rotation = 270f;
        }
        rootLayout.setRotation(rotation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (null != getWindow()) {
            // The window is made square with side dialogWidth. Because dialogHeight is smaller
            // than dialogWidth, the content still fits when applyOrientation turns it a quarter
            // turn.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(getWindow().getAttributes());
            layoutParams.width = layoutParams.height = dialogWidth;
            getWindow().setAttributes(layoutParams);
        }

        // buildViews must run first because setContentView needs the rootLayout it creates.
        buildViews();
        setContentView(rootLayout);
    }

    /**
     * The listener may be null; both buttons check for that before calling it.
     */
    void setListener(CloseAdListener l) {
        listener = l;
    }

    private CloseAdListener listener;
    private FrameLayout rootLayout;
    private int dialogWidth;
    private int dialogHeight;
    private int padding;
    private int margin;
    /**
     * Initialised when the object is constructed, after the AlertDialog constructor returns, so
     * getContext() is already valid here. The constructor may replace it with the screen height.
     */
    private int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

    /**
     * Exactly one of these is called per button press, after the dialog has been dismissed.
     */
    interface CloseAdListener {
        void onContinue();
        void onSkip();
    }
}
