/* Part of the AgentWeb stand-in: a progress bar along the top of the web view. */
package com.just.agentwebX5;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class BaseIndicatorView extends View {
    private final Paint mPaint = new Paint();
    private int mProgress;

    public BaseIndicatorView(Context context) {
        super(context);
        mPaint.setColor(0xFF1E88E5);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /** Draws progress percent of the width; hidden once the page is complete. */
    public void setProgress(int progress) {
        mProgress = progress;
        setVisibility(progress >= 100 ? GONE : VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
    }
}
