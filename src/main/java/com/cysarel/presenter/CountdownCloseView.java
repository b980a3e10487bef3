/*
 * Provides a close button that stays locked behind a visible per-second countdown. It becomes
 * usable only when the countdown reaches zero. show() starts the countdown from the value given to
 * setCount. Each tick posts the next one a second later on a Handler. At zero the label is hidden,
 * the stored click listener is attached and the image changes to the final close bitmap. The
 * corner methods reposition the view inside a parent FrameLayout and rotate the digits to match.
 */
package com.cysarel.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysarel.util.AssetBitmaps;

import java.util.Locale;

public class CountdownCloseView extends FrameLayout {
    public CountdownCloseView(Context context) {
        super(context);

        // Both bitmaps come from assets. A null result falls back to a system close icon in
        // setCloseButtonImage.
        Bitmap closeButtonBgBitmap = AssetBitmaps.loadBitmap(context, "zp_force_close_button_bg.png");
        defaultCloseBitmap = AssetBitmaps.loadBitmap(context, "zp_force_close_button.png");

        closeImage = new ImageView(context);
        closeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setCloseButtonImage(closeButtonBgBitmap);
        countdownLabel = new TextView(context);
        countdownLabel.setTextSize(16);
        countdownLabel.setTextColor(Color.WHITE);
        countdownLabel.setGravity(Gravity.CENTER);
        addView(closeImage);
        addView(countdownLabel);
    }

    private void showCountdown(final int remaining) {
        // A count of zero or less unlocks at once. With count 3, the digits 3, 2 and 1 each show
        // for about a second, and the button unlocks after roughly three seconds. Until then no
        // click listener is attached.
        if (0 >= remaining) {
            countdownLabel.setVisibility(View.GONE);
            if (null != closeClickListener) {
                setOnClickListener(closeClickListener);
            }
            setCloseButtonImage(defaultCloseBitmap);
            return;
        }

        countdownLabel.setVisibility(View.VISIBLE);
        // A fixed locale keeps the digit formatting independent of the device language.
        countdownLabel.setText(String.format(Locale.CHINA, "%d", remaining));
        // new Handler() binds to the calling thread's Looper, so show() must be called from a
        // thread that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCountdown(remaining - 1);
            }
        }, 1000);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        showCountdown(count);
    }

    void setBottomRightCorner() {
        // This cast requires layout params of the FrameLayout type; other params throw
        // ClassCastException. A view that has no params yet is left unchanged.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if (null != layoutParams) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            countdownLabel.setRotation(90);
            setLayoutParams(layoutParams);
        }
    }

    void setTopLeftCorner() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if (null != layoutParams) {
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            countdownLabel.setRotation(-90);
            setLayoutParams(layoutParams);
        }
    }

    void setTopRightCorner() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if (null != layoutParams) {
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            countdownLabel.setRotation(0);
            setLayoutParams(layoutParams);
        }
    }

    void setCloseButtonImage(@Nullable Bitmap bitmap) {
        if (null != bitmap) {
            closeImage.setImageBitmap(bitmap);
        } else {
            closeImage.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
    }

    /**
     * The listener is stored only here and attached when the countdown hits zero, so it must be
     * set before the countdown ends to take effect.
     */
    void setCloseClickedListener(@Nullable OnClickListener l) {
        closeClickListener = l;
    }

    void setCount(int count) {
        this.count = count;
    }

    private ImageView closeImage;
    private Bitmap defaultCloseBitmap;
    private TextView countdownLabel;
    private OnClickListener closeClickListener;
    private int count;
}
