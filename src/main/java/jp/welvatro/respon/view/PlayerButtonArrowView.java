/*
 * Draws three arrow bitmaps that slide down from 36 dp above the bottom edge, a third of a cycle
 * apart, fading at both ends, and redraws every frame. onDraw advances the shared offset mY by 0.5
 * per frame. It also feeds wall-clock seconds into a TweenManager, whose looping timeline
 * startAnimation builds on three Particle objects.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import jp.welvatro.respon.R;
import jp.welvatro.respon.common.SharedData;

public class PlayerButtonArrowView extends View {
    private int mWidth = 0;
    private int mHeight = 0;
    private int mCenterX;
    private int mCenterY;
    private Bitmap mArrow1;
    private Bitmap mArrow2;
    private Bitmap mArrow3;
    float mY=0;
    private final long startTime = System.currentTimeMillis();
    private long privTime = System.currentTimeMillis();
    private float delta=0;
    private Particle anim1 = new Particle();
    private Particle anim2 = new Particle();
    private Particle anim3 = new Particle();
    /**
     * Field initializers run after the super constructor, so getContext() is already set here.
     */
    private float mDensity = getContext().getResources().getDisplayMetrics().density;
    private TweenManager tweenManager;

    public PlayerButtonArrowView(Context context,AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerButtonArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


    	// The styled attributes are obtained and recycled at once; no values are read.
    	context.obtainStyledAttributes(attrs,
                R.styleable.customInputNunberView).recycle();

        mArrow1 = BitmapFactory.decodeResource(getResources(),R.drawable.p_mark_tap_1);
        mArrow2 = BitmapFactory.decodeResource(getResources(),R.drawable.p_mark_tap_2);
        mArrow3 = BitmapFactory.decodeResource(getResources(),R.drawable.p_mark_tap_3);


		// The accessor registry is static, so this registration applies to Particle tweens
		// everywhere.
		Tween.registerAccessor(Particle.class, new ParticleAccessor());
		tweenManager = new TweenManager();

    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mCenterX = w/2;
        mCenterY = h/2;

        mWidth = w;
        mHeight = h;
    }
    public void startAnimation(){

   	anim1.setVal(0);
   	anim2.setVal(0);
   	anim3.setVal(0);

   	anim1.setAlpha(255);
   	anim2.setAlpha(255);
   	anim3.setAlpha(255);

   	// Each cycle tweens all three vals from 0 to 36 in parallel over 1.0 time unit, which is one
   	// second given the seconds passed to update. repeat(-1, 0) loops forever with no delay.
   	Timeline.createSequence().beginSequence()
   	.beginParallel()
   	.push(Tween.to(anim1, ParticleAccessor.VALUE, 1.0f).target(36))
   	.push(Tween.to(anim2, ParticleAccessor.VALUE, 1.0f).target(36))
   	.push(Tween.to(anim3, ParticleAccessor.VALUE, 1.0f).target(36))
   	.end()
    .repeat(-1, 0)
   	.start(tweenManager);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint mPaint = new Paint();
        int alpha=0;

        // Elapsed wall-clock seconds since the previous frame; for example, 16 ms gives 0.016.
        delta = (float) ((System.currentTimeMillis()-privTime)/1000.0);
        privTime = System.currentTimeMillis();
        tweenManager.update(delta);
        // mY moves 0.5 per frame, not per second, so arrow speed follows the frame rate. It wraps
        // to 0 once it passes 36.
        mY+=0.5f;
        if(mY>36){
        	mY=0;
        }

        // 3つの矢印を12ずつずらして上から下へ流し、端でフェードさせる
        if(mArrow1!=null){
            // alpha holds the arrow's offset, 0 to 36 in dp. Below 12 the arrow fades in, above 24
            // it fades out, and in between it keeps the Paint default of 255. For mY=30: arrow1 at
            // 30 gives 255-127=128, arrow2 at 42%36=6 gives 127, and arrow3 at 54%36=18 stays 255.
            alpha=(int)mY;
            if(alpha>24){
                mPaint.setAlpha(255-(int)((alpha-24)*255/12.0));
            }else if(alpha<12){
                mPaint.setAlpha((int)(alpha*255/12.0));
            }
            canvas.drawBitmap(mArrow1, mCenterX-6*mDensity, (int)(mHeight-36*mDensity+alpha*mDensity), mPaint);
            // Reset so the next arrow draws fully opaque if its offset lands between 12 and 24.
            mPaint.setAlpha(255);

        }
        if(mArrow2!=null){
        	alpha=(int)(mY+12)%36;
            if(alpha>24){
                mPaint.setAlpha(255-(int)((alpha-24)*255/12.0));
            }else if(alpha<12){
                mPaint.setAlpha((int)(alpha*255/12.0));
            }
            canvas.drawBitmap(mArrow2, mCenterX-6*mDensity, (int)(mHeight-36*mDensity+alpha*mDensity), mPaint);
            mPaint.setAlpha(255);
        }

        if(mArrow3!=null){
        	alpha=(int)(mY+24)%36;
            if(alpha>24){
                mPaint.setAlpha(255-(int)((alpha-24)*255/12.0));
            }else if(alpha<12){
                mPaint.setAlpha((int)(alpha*255/12.0));
            }
            canvas.drawBitmap(mArrow3, mCenterX-6*mDensity, (int)(mHeight-36*mDensity+alpha*mDensity), mPaint);
        }

        // Requesting a redraw from onDraw keeps the animation running continuously.
        invalidate();
    }



    private static void debug(String str){
    	if(SharedData.DEBUG){
    		Log.d("Respon PlayerButtonArrowView", str);
    	}
    }


}
