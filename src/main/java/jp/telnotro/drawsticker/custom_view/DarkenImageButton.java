/*
 * An ImageView that darkens its image with a translucent black SRC_ATOP filter while pressed and
 * while disabled, so only the drawn pixels are tinted.
 */
package jp.telnotro.drawsticker.custom_view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DarkenImageButton extends ImageView {

    public DarkenImageButton(Context context) {
        super(context);
    }

    public DarkenImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass runs first so normal click handling still happens. Returning true while
        // enabled keeps the rest of the gesture coming here.
        super.onTouchEvent(event);

        if(this.isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN :
                    this.setColorFilter(0x70000000, PorterDuff.Mode.SRC_ATOP);
                    break;
                case MotionEvent.ACTION_UP :
                    this.clearColorFilter();
                    break;
                case MotionEvent.ACTION_MOVE :
                    // Once the finger leaves the drawable's bounds the tint is removed, and moving
                    // back in does not restore it.
                    Rect r = this.getDrawable().getBounds();
                    if (r.left >= event.getX() || r.right <= event.getX() || r.top >= event.getY() || r.bottom <= event.getY()) {
                        this.clearColorFilter();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL :
                    this.clearColorFilter();
                    break;
                case MotionEvent.ACTION_OUTSIDE :
                    this.clearColorFilter();
                    break;
                default :
                    break;
            }
        } else {
            // A disabled button consumes nothing, so the touch is not handled here.
            return false;
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the disabled look in step with the touch tint; enabling also clears any tint left
        // from a press.
        if(enabled) {
            this.clearColorFilter();
        } else {
            this.setColorFilter(0x70000000, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
