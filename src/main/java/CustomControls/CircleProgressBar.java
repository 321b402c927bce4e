/*
 * Draws a circular progress ring: a light grey full-circle track with a green, round-capped arc on
 * top of it for progress out of max. The arc starts at twelve o'clock and runs clockwise.
 * setProgressWithAnimation eases the stored progress towards a target, and each animation frame
 * redraws the view.
 */
package CustomControls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ir.calrano.ticketadminqazvinticket.R;

/**
 * A ring: a grey track and, over it, an arc for progress out of max, starting at the top.
 */
public class CircleProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private float progress = 0;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 8 dp turned into pixels, so the ring is equally thick on any screen
        // density; both paints share it, so the arc covers the track exactly.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(getResources().getColor(R.color.colorGreen));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * Moves the arc from its current progress to the new one over 1.5 s.
     */
    public void setProgressWithAnimation(float target) {
        // The animation starts from the progress currently shown, so a second call continues from
        // wherever the arc is rather than jumping back to zero.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(1500);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width because a stroke is centred on its path;
        // without the inset the outer half of the ring would be clipped at the view's edges.
        float inset = trackPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, trackPaint);
        // Progress is capped at max, so the arc never passes a full circle, and a max of zero or
        // less draws no arc instead of dividing by zero. Example: progress 30 of max 120 gives 360
        // * 30 / 120 = 90 degrees, a quarter ring.
        float sweep = max > 0 ? 360 * Math.min(progress, max) / max : 0;
        canvas.drawArc(bounds, -90, sweep, false, progressPaint);
    }
}
