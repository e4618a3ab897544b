/*
 * On ACTION_DOWN a 400 ms animator grows mRippleRadius from 0 to the view's diagonal and
 * invalidates on each frame; onDraw paints the circle at the touch point before the Button's own
 * drawing, so it sits over the background and under the text. ACTION_UP or ACTION_CANCEL stops the
 * animator and sets the radius to 0, which removes the circle. Every event still goes to Button's
 * handling, so clicks work as usual.
 */
package com.renvavan.ripplebutton.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.renvavan.ripplebutton.R;

/**
 * A Button painted in its buttonColor, with a circle of its rippleColor that grows from the
 * touch point. Without a buttonColor it keeps the btn_default_ripple state drawable.
 */
public class RippleButton extends Button {
    private final Paint mRipplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRippleX, mRippleY, mRippleRadius;
    private ValueAnimator mRippleAnimator;

    public RippleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleButton);
        // hasValue tells an absent buttonColor from one set to 0, which getColor alone cannot.
        boolean colored = a.hasValue(R.styleable.RippleButton_buttonColor);
        int buttonColor = a.getColor(R.styleable.RippleButton_buttonColor, 0);
        int rippleColor = a.getColor(R.styleable.RippleButton_rippleColor, 0);
        a.recycle();
        if (colored) {
            setColors(buttonColor, rippleColor);
        } else {
            setBackgroundResource(R.drawable.btn_default_ripple);
            mRipplePaint.setColor(rippleColor);
        }
    }

    public void setColors(int buttonColor, int rippleColor) {
        setBackgroundColor(buttonColor);
        mRipplePaint.setColor(rippleColor);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled buttons get no new ripple, but the up and cancel branch does not check
        // isEnabled, so a ripple is still cleared.
        if (isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
            mRippleX = event.getX();
            mRippleY = event.getY();
            // Cancelling the old animator keeps its updates from overwriting the new radius.
            if (mRippleAnimator != null) mRippleAnimator.cancel();
            // The diagonal reaches every corner from any touch point: a 300x400 button gives a
            // radius of 500.
            mRippleAnimator = ValueAnimator.ofFloat(0f, (float) Math.hypot(getWidth(), getHeight()));
            mRippleAnimator.setDuration(400);
            mRippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mRippleRadius = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mRippleAnimator.start();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mRippleAnimator != null) mRippleAnimator.cancel();
            mRippleRadius = 0;
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRippleRadius > 0) canvas.drawCircle(mRippleX, mRippleY, mRippleRadius, mRipplePaint);
        super.onDraw(canvas);
    }
}
