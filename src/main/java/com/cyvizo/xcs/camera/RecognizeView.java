/*
 * Draws an animated recognition indicator: two translucent full rings and two thick white
 * 270-degree arcs, all centred on the view, with the arcs turning from frame to frame. onDraw
 * draws one frame, advances frameIndex, then requests another redraw 10 ms later, so once the view
 * is first drawn it keeps animating without any outside driver. The outer arc turns 2 degrees per
 * frame and the inner arc 4 degrees. One Paint is shared by every shape, so its stroke width and
 * colour are set again before each one.
 */
package com.cyvizo.xcs.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class RecognizeView extends View {
    private float mRadius = 0;

    private int frameIndex=0;
    private Paint mPaint = new Paint();
    public RecognizeView(Context context) {
        this(context, null);
    }

    public RecognizeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RecognizeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    public RecognizeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);//画笔颜色
        // STROKE style with useCenter false in drawArc draws open outlines instead of filled
        // wedges.
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mRadius = getWidth() / 8.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //1.绘制
        mPaint.setStrokeWidth(1);//画笔粗细
        // Translucent white in ARGB form; the alpha byte 0x66 gives about 40% opacity.
        mPaint.setColor(Color.parseColor("#66FFFFFF"));//画笔颜色
        // All radii come from the width but are centred on the height, so a view shorter than it
        // is wide gets clipped. Width 400 gives outerRingRadius=199, outerArcRadius=162,
        // innerRingRadius=126 and innerArcRadius=84.
        float outerRingRadius=(float) getWidth()*0.5f-1;
        float outerArcRadius=(float) getWidth()*0.42f-1-5;
        float innerRingRadius=(float) getWidth()*0.32f-2;
        float innerArcRadius=(float) getWidth()*0.24f-2-10;
        // A sweep of 360 degrees from 0 draws a closed circle inside a square box centred on the
        // view.
        canvas.drawArc(getWidth()/2.0f-outerRingRadius,getHeight()/2.0f-outerRingRadius,getWidth()/2.0f+outerRingRadius,getHeight()/2.0f+outerRingRadius,0,360,false,mPaint);


        mPaint.setStrokeWidth(10);//画笔粗细
        mPaint.setColor(Color.parseColor("#FFFFFF"));//画笔颜色
        float left=getWidth()/2.0f-outerArcRadius;
        float top=getHeight()/2.0f-outerArcRadius;
        float right=getWidth()/2.0f+outerArcRadius;
        float bottom=getHeight()/2.0f+outerArcRadius;
        // The save/rotate/restore pair limits the rotation to this arc; without the restore, every
        // shape drawn after it would also be rotated.
        canvas.save();
        // Rotates about the view centre by 2 degrees per frame, so frame 45 turns the outer arc by
        // 90 degrees.
        canvas.rotate(2*frameIndex,getWidth()/2.0f,getHeight()/2.0f);
        canvas.drawArc(left,top,right,bottom,0,270,false,mPaint);
        canvas.restore();

        mPaint.setStrokeWidth(1);//画笔粗细
        mPaint.setColor(Color.parseColor("#66FFFFFF"));//画笔颜色
        canvas.drawArc(getWidth()/2.0f-innerRingRadius,getHeight()/2.0f-innerRingRadius,getWidth()/2.0f+innerRingRadius,getHeight()/2.0f+innerRingRadius,0,360,false,mPaint);

        mPaint.setStrokeWidth(10);//画笔粗细
        mPaint.setColor(Color.parseColor("#FFFFFF"));//画笔颜色
        left=getWidth()/2.0f-innerArcRadius;
        top=getHeight()/2.0f-innerArcRadius;
        right=getWidth()/2.0f+innerArcRadius;
        bottom=getHeight()/2.0f+innerArcRadius;
        canvas.save();
        // Turns twice as fast as the outer arc, so frame 45 turns the inner arc by 180 degrees.
        canvas.rotate(4*frameIndex,getWidth()/2.0f,getHeight()/2.0f);
        canvas.drawArc(left,top,right,bottom,0,270,false,mPaint);
        canvas.restore();
        // The index is advanced after drawing, so the next frame uses the next rotation step.
        frameIndex++;
        // Requests the next onDraw about 10 ms from now, which keeps the animation loop running.
        postInvalidateDelayed(10);
        // At 180 the outer arc would be at 360 degrees and the inner arc at 720, both the same as
        // 0, so the reset causes no visible jump: frame 179 draws the outer arc at 358 degrees and
        // the next frame at 0.
        if(frameIndex>=180){
            frameIndex=0;
        }
    }
}
