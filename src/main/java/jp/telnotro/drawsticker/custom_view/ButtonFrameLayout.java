/*
 * Builds a compound button: a FrameLayout holding an image button that fills the frame and a text
 * label centered on top of it. Both children are created from the same attributes, so XML image
 * and text settings reach them. Text setters go to the label, while image, click and enabled calls
 * go to the image button. The label's shadow is recomputed whenever its color changes.
 */
package jp.telnotro.drawsticker.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ButtonFrameLayout extends FrameLayout {

    private DarkenImageButton darkenImageButton;
    private TextView textView;

    public ButtonFrameLayout(Context context) {
        this(context, null);
    }

    public ButtonFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The image child gets attrs but not defStyle, while the label below gets both.
        darkenImageButton = new DarkenImageButton(context, attrs);
        textView = new TextView(context, attrs, defStyle);

        LayoutParams ibParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        ibParams.gravity = Gravity.CENTER;
        ibParams.setMargins(0,0,0,0);
        darkenImageButton.setAdjustViewBounds(true);
        darkenImageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        darkenImageButton.setVisibility(VISIBLE);
        // Added first so the label, added next, is drawn above it.
        addView(darkenImageButton, ibParams);

        LayoutParams tvParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        tvParams.gravity = Gravity.CENTER;
        textView.setGravity(Gravity.CENTER);
        textView.setVisibility(VISIBLE);
        addView(textView, tvParams);

        // Runs after the label has read its attributes, so a white text color set in XML gets the
        // shadow right away.
        setShadowOfBlack();
    }

    /**
     * Only opaque white (0xFFFFFFFF) gets a dark shadow of radius 1 shifted 2 px up. Any other
     * color, even white with some transparency, removes the shadow.
     */
    private void setShadowOfBlack() {
        if(textView.getCurrentTextColor() == 0xFFFFFFFF) {
            textView.setShadowLayer(1, 0, -2, 0xE6000000);
        } else {
            textView.setShadowLayer(0, 0, 0, 0x00000000);
        }
    }

    public void setText(CharSequence title) {
        textView.setText(title);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
        setShadowOfBlack();
    }

    public void setTextSize(float size) {
        textView.setTextSize(size);
    }

    public void setImageResuorce(int resId) {
        darkenImageButton.setImageResource(resId);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        darkenImageButton.setOnClickListener(l);
    }

    public DarkenImageButton getButton() {
        return darkenImageButton;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        darkenImageButton.setEnabled(enabled);
    }

}
