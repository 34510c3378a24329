/*
 * Draws a number image scaled to the view height, with an animated outline (circle, box or
 * triangle) traced around it in two rings. The constructor reads styled attributes and loads the
 * bitmaps; onSizeChanged stores the size and centre that every draw helper uses. startAnimation
 * queues tweens on anim1 and anim2, and each onDraw advances them by the real time since the last
 * frame, then redraws. Because onDraw ends with invalidate(), it keeps running frame after frame.
 * setTextureAnimation starts a Timer whose task posts to mHandler to change the image's color
 * filter.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Cubic;

import java.util.Timer;
import java.util.TimerTask;

import jp.welvatro.respon.R;
import jp.welvatro.respon.common.SharedData;

/**
 * The outer ring is drawn from anim1 with mStrokeColor and the inner ring from anim2 with
 * mStrokeColorMini; each is scaled by 0.90 or 0.60 of the view size.
 */
public class customInputNumberView extends View {
    private int mDefaultStrokeWidth = 2; 			// 線の太さの既定値
    private int mCenterX; 			// Viewの中心x座標
    private int mCenterY; 			// Viewの中心y座標
    private int mHeight=0; 			// Viewの高さ
    private int mWidth=0; 			// Viewの幅
    private Paint mFillPaint; 			// 塗りつぶし用
    private Paint mStrokePaint;			// 線の描画用
    private int mStrokeType = 1; // 線の種類
    private int mStrokeWidth = 1; // 線の太さ
    private int mStrokeWidthMini = 1; // 線の太さ（内側）

    private int mFillColor = Color.WHITE;
    private int mStrokeColor = Color.BLACK;
    private int mStrokeColorAlpha = Color.BLACK;
    private int mStrokeColorMini = Color.BLACK;
    private int mStrokeColorMiniAlpha = Color.BLACK;
    private int mNumberImage = 0;
    private int mNumberImageOff = 0;
    private Bitmap mNumberImageBitmap;
    private Bitmap mNumberImageOffBitmap;

    private Path mPath = new Path();
    /**
     * Wall-clock timestamps in milliseconds; privTime is replaced on every frame so that delta
     * measures one frame.
     */
    private final long startTime = System.currentTimeMillis();
    private long privTime = System.currentTimeMillis();
    /**
     * Seconds since the previous onDraw, fed to tweenManager.update.
     */
    private float delta = 0;
    private Particle anim1 = new Particle();
    private Particle anim2 = new Particle();
    /**
     * Values compared with mStrokeType in onDraw; any other value, including STROKE_TYPE_NONE,
     * draws no outline.
     */
    public static final int STROKE_TYPE_NONE = 0;
    public static final int STROKE_TYPE_CIRCLE = 1;
    public static final int STROKE_TYPE_BOX = 2;
    public static final int STROKE_TYPE_TRIANGLE = 3;
    private TweenManager tweenManager;
    private Timer IconAnimeTimer = null;
    Handler mHandler = null;
    /**
     * When true, onDraw draws the enabled image through colorAnimePaint, whose filter
     * IconAnimeTimerTask keeps changing.
     */
    private Boolean colorAnimeFlag = false;
    /**
     * Phase of the color animation, stepped by 0.24 per tick and wrapped to 0 once it reaches 2.
     */
    private float colorTime = 0.0f;
    private Paint colorAnimePaint = null;
    private float mDensity;

    public customInputNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public customInputNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mDensity = getContext().getResources().getDisplayMetrics().density;
        // Default stroke in pixels, e.g. 2 * density 3.0 = 6 px; an attribute can override it
        // below.
        mStrokeWidth = (int) (mDefaultStrokeWidth * mDensity);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.customInputNunberView);

            // The numeric arguments are indices into the customInputNunberView styleable array,
            // and each falls back to the current field value.
            mFillColor = a.getColor(0, mFillColor);
            mStrokeType = a.getInt(5, mStrokeType);
            mStrokeWidth = a.getDimensionPixelSize(6, mStrokeWidth);
            mStrokeWidthMini = a.getDimensionPixelSize(7, mStrokeWidthMini);
            mStrokeColor = a.getColor(3, mStrokeColor);
            mStrokeColorMini = a.getColor(4, mStrokeColorMini);
            mNumberImage = a.getResourceId(1, mNumberImage);
            mNumberImageOff = a.getResourceId(2, mNumberImageOff);
            if ( mNumberImage != 0 ) {
                mNumberImageBitmap =  BitmapFactory.decodeResource(getResources(), mNumberImage);
            }
            if ( mNumberImageOff != 0 ) {
                mNumberImageOffBitmap =  BitmapFactory.decodeResource(getResources(), mNumberImageOff);
            }
            a.recycle();
        }

        // Lets the tween engine read and write Particle values through ParticleAccessor; it must
        // run before any Tween.to on a Particle.
        Tween.registerAccessor(Particle.class, new ParticleAccessor());
        tweenManager = new TweenManager();

        setInitPaint();
    }

    /**
     * Replaces only the disabled-state bitmap; it takes effect on the next frame, which onDraw's
     * invalidate loop already requests.
     */
    public void setImage(int resourceId) {
        mNumberImageOffBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
    }

    /**
     * mStrokePaint gets no color or width here, because each draw helper sets both just before
     * drawing.
     */
    private void setInitPaint() {
        // 塗りつぶし設定
        mFillPaint = new Paint();
        mFillPaint.setAntiAlias(true);
        // 塗りつぶし色設定
        mFillPaint.setColor(mFillColor);

        // 描画線スタイル設定

        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);

        // The centre and size stay 0 until the first layout pass calls this, so frames drawn
        // earlier put the shapes at the origin.
        this.mCenterX = w / 2;
        this.mCenterY = h / 2;

        this.mWidth = w;
        this.mHeight = h;
    }

    /**
     * Alpha 0 makes getColorAlpha return fully transparent colors, so both rings disappear while
     * the tween values are reset.
     */
    public void resetAnimation() {
        anim1.setVal(0);
        anim2.setVal(0);
        anim1.setAlpha(0);
        anim2.setAlpha(0);
    }

    /**
     * The first pair of tweens drives both particles toward 600, the value the draw helpers treat
     * as a finished outline; the outer ring starts 0.2 s later. The second pair moves both toward
     * 0 after their own delays. The tweens only advance when onDraw calls tweenManager.update.
     */
    public void startAnimation() {
        anim1.setVal(0);
        anim2.setVal(0);
        anim1.setAlpha(255);
        anim2.setAlpha(255);
        anim1.setWidth(mStrokeWidth);
        anim2.setWidth(mStrokeWidthMini);
        Timeline.createSequence().beginParallel()
                .push(Tween.to(anim1, 1, 0.25f).target(600).ease(Cubic.OUT).delay(0.2f))
                .push(Tween.to(anim2, 1, 0.22f).target(600).ease(Cubic.OUT))
                .push(Tween.to(anim1, 3, 0.25f).target(0).ease(Cubic.OUT).delay(0.42f))
                .push(Tween.to(anim2, 3, 0.25f).target(0).ease(Cubic.OUT).delay(0.2f))
                .end().start(tweenManager);
    }

    /*
     * @see
     * android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Integer milliseconds are divided by 1000.0 to get seconds, e.g. 16 ms gives 0.016.
        delta = (float) ((System.currentTimeMillis() - privTime) / 1000.0);
        privTime = System.currentTimeMillis();

        tweenManager.update(delta);

        // Both branches scale the image to the view height and centre it horizontally. For
        // example, a 200x100 view and a 50x40 bitmap give ratio 2.5, scaled width 125 and left and
        // right edges 37 and 162.
        if(colorAnimeFlag) {
            if ( isEnabled() && (mNumberImageBitmap != null)  ) {
                float ratio = ((float) mHeight) / ((float) mNumberImageBitmap.getHeight());
                Rect tSrc = new Rect( 0, 0, mNumberImageBitmap.getWidth(), mNumberImageBitmap.getHeight() );
                Rect tRect = new Rect( (int) ((mWidth - (mNumberImageBitmap.getWidth() * ratio ))/2) , 0, (int) ((mWidth + (mNumberImageBitmap.getWidth() * ratio ))/2), mHeight );
                // Only this enabled case uses colorAnimePaint; the disabled image in both branches
                // is drawn without a paint.
                canvas.drawBitmap(mNumberImageBitmap, tSrc, tRect, colorAnimePaint );
            } else if (!isEnabled() && (mNumberImageOffBitmap != null) ) {
                float ratio = ((float) mHeight) / ((float) mNumberImageOffBitmap.getHeight());
                Rect tSrc = new Rect( 0, 0, mNumberImageOffBitmap.getWidth(), mNumberImageOffBitmap.getHeight() );
                Rect tRect = new Rect( (int) ((mWidth - (mNumberImageOffBitmap.getWidth() * ratio ))/2) , 0, (int) ((mWidth + (mNumberImageOffBitmap.getWidth() * ratio ))/2), mHeight );
                canvas.drawBitmap(mNumberImageOffBitmap, tSrc, tRect, null );
            }
        } else {
            if ( isEnabled() && (mNumberImageBitmap != null)  ) {
                float ratio = ((float) mHeight) / ((float) mNumberImageBitmap.getHeight());
                Rect tSrc = new Rect( 0, 0, mNumberImageBitmap.getWidth(), mNumberImageBitmap.getHeight() );
                Rect tRect = new Rect( (int) ((mWidth - (mNumberImageBitmap.getWidth() * ratio ))/2) , 0, (int) ((mWidth + (mNumberImageBitmap.getWidth() * ratio ))/2), mHeight );
                canvas.drawBitmap(mNumberImageBitmap, tSrc, tRect, null );
            } else if (!isEnabled() && (mNumberImageOffBitmap != null) ) {
                float ratio = ((float) mHeight) / ((float) mNumberImageOffBitmap.getHeight());
                Rect tSrc = new Rect( 0, 0, mNumberImageOffBitmap.getWidth(), mNumberImageOffBitmap.getHeight() );
                Rect tRect = new Rect( (int) ((mWidth - (mNumberImageOffBitmap.getWidth() * ratio ))/2) , 0, (int) ((mWidth + (mNumberImageOffBitmap.getWidth() * ratio ))/2), mHeight );
                canvas.drawBitmap(mNumberImageOffBitmap, tSrc, tRect, null );
            }
        }

        // Alpha is applied per frame from the particles, so a ring's color is the attribute color
        // with its alpha replaced.
        mStrokeColorAlpha = getColorAlpha(mStrokeColor, anim1.getAlpha());
        mStrokeColorMiniAlpha = getColorAlpha(mStrokeColorMini, anim2.getAlpha());
        if(mStrokeType == STROKE_TYPE_CIRCLE) {
            // The shape size leaves room for the stroke. A 100 px wide view with a 4 px stroke
            // gives (100 - 4) * 0.90 = 86.4, truncated to 86.
            drawCircle(canvas, anim1.getVal(), (int)((mWidth - anim1.getWidth()) * 0.90f), (int)((mHeight - anim1.getWidth()) * 0.90f), anim1.getWidth(), mStrokeColorAlpha);
            drawCircle(canvas, anim2.getVal(), (int)((mWidth - anim2.getWidth()) * 0.60f), (int)((mHeight - anim2.getWidth()) * 0.60f), anim2.getWidth() , mStrokeColorMiniAlpha);
        } else if(mStrokeType == STROKE_TYPE_BOX) {
            drawBox(canvas, anim1.getVal(), (int)((mWidth - anim1.getWidth()) * 0.90f), (int)((mHeight - anim1.getWidth()) * 0.90f), anim1.getWidth(), mStrokeColorAlpha);
            drawBox(canvas, anim2.getVal(), (int)((mWidth - anim2.getWidth()) * 0.60f), (int)((mHeight - anim2.getWidth()) * 0.60f), anim2.getWidth(), mStrokeColorMiniAlpha);
        } else if(mStrokeType == STROKE_TYPE_TRIANGLE) {
            // The triangle subtracts only half the stroke width, unlike the circle and box above.
            drawTriangle(canvas, anim1.getVal(), (int)((mWidth - anim1.getWidth()/2) * 0.90f), (int)((mHeight - anim1.getWidth()/2) * 0.90f), anim1.getWidth(), mStrokeColorAlpha);
            drawTriangle(canvas, anim2.getVal(), (int)((mWidth - anim2.getWidth()/2) * 0.60f), (int)((mHeight - anim2.getWidth()/2) * 0.60f), anim2.getWidth(), mStrokeColorMiniAlpha);
        }
        // Requests the next frame at once, so tweens keep advancing and the timer-driven filter
        // changes show.
        invalidate();
    }


    //  左上の角から左辺・下辺・右辺・上辺の順に描画（各辺150ずつ、全体で600）
    private void drawBox(Canvas canvas, float var, int size, int size2, float width, int strokeColor) {
        // var runs from 0 to 600: 0-150 left side, 150-300 bottom, 300-450 right, 450-600 top,
        // with l being the drawn part of the current side.
        int l = 0;

        // A stroke below 0.1 px draws nothing, so shrinking a particle's width to 0 hides its
        // ring.
        if(width < 0.1 ) return;

        mStrokePaint.setStrokeWidth(width);
        mStrokePaint.setColor(strokeColor);
        mStrokePaint.setStyle(Paint.Style.STROKE);

        mPath.reset();
        mPath.moveTo(this.mCenterX - (size / 2), this.mCenterY - (size2 / 2));

        if(var > 450) {
            l = (int) (size * (var - 450) / 150);
            mPath.lineTo(this.mCenterX - (size / 2), this.mCenterY + (size2 / 2));        // left
            mPath.lineTo(this.mCenterX + (size / 2), this.mCenterY + (size2 / 2));        // bottom
            mPath.lineTo(this.mCenterX + (size / 2), this.mCenterY - (size2 / 2));        // right
            mPath.lineTo(this.mCenterX + (size / 2) - l, this.mCenterY - (size2 / 2));    // top
            mPath.moveTo(this.mCenterX + (size / 2) - l, this.mCenterY - (size2 / 2));
        } else if(var > 300) {
            // In the right-side phase, for example, var 375 gives l = size2 * 75 / 150 = half the
            // height, so the right side runs halfway up from the bottom-right corner.
            l = (int) (size2 * (var - 300) / 150);
            mPath.lineTo(this.mCenterX - (size / 2), this.mCenterY + (size2 / 2));        // left
            mPath.lineTo(this.mCenterX + (size / 2), this.mCenterY + (size2 / 2));        // bottom
            mPath.lineTo(this.mCenterX + (size / 2), this.mCenterY + (size2 / 2) - l);    // right
            mPath.moveTo(this.mCenterX - (size / 2), this.mCenterY - (size2 / 2));
        } else if(var > 150) {
            l = (int) (size * (var - 150) / 150);
            mPath.lineTo(this.mCenterX - (size / 2), this.mCenterY + (size2 / 2));        // left
            mPath.lineTo(this.mCenterX - (size / 2) + l, this.mCenterY + (size2 / 2));    // bottom
            mPath.moveTo(this.mCenterX - (size / 2), this.mCenterY - (size2 / 2));
        } else {
            // At var 0, l is 0 and the path is a single point.
            l = (int) (size2 * var / 150);
            mPath.lineTo(this.mCenterX - (size / 2), this.mCenterY - (size2 / 2) + l);    // left
            mPath.moveTo(this.mCenterX - (size / 2), this.mCenterY - (size2 / 2));
        }
        canvas.drawPath(mPath, mStrokePaint);
    }

    //  前半(0-300)で底辺を中央から広げ、後半(300-600)で両側の辺を頂点へ伸ばす
    private void drawTriangle(Canvas canvas, float var, int size, int size2, float width, int strokeColor) {
        int c = 3;
        // Each row holds one vertex: [i][0] is x and [i][1] is y.
        int[][] triangleXYZ = new int[c][2]; // centerPoint X=0 Y=1
        int r = size / 2;
        double u;

        if(width < 0.1 ) return;


        /*
         * トライアングルの頂点を計算してます
         */
        u = -Math.PI / 2;
        // Vertices lie on a circle of radius size/2 at -90°, 30° and 150°. That puts vertex 0 at
        // the top, vertex 1 at the bottom right and vertex 2 at the bottom left, because screen y
        // grows downward.
        triangleXYZ[0][0] = mCenterX + (int) (Math.cos(u) * r);
        triangleXYZ[0][1] = mCenterY + (int) (Math.sin(u) * r);
        for(int i = 1; i < c; i++) {
            u = Math.PI * 2 / 3 * i + -Math.PI / 2;
            triangleXYZ[i][0] = mCenterX + (int) (Math.cos(u) * r);
            triangleXYZ[i][1] = mCenterY + (int) (Math.sin(u) * r);
        }

        mStrokePaint.setStrokeWidth(width);
        mStrokePaint.setColor(strokeColor);

        mPath.reset();

        if(var < 300) {
            int c1 = triangleXYZ[1][0] - triangleXYZ[2][0];
            // c1 / 2 is integer division, so an odd base width loses half a pixel. At var 150, the
            // line spans half the base, centred under the apex.
            float dx = c1 / 2 * (var / 300);
            mPath.moveTo(triangleXYZ[0][0] - dx, triangleXYZ[2][1]);
            mPath.lineTo(triangleXYZ[0][0] + dx, triangleXYZ[2][1]);
        } else {
            int n;
            float nx, ny;
            // per runs from 0 to 1 over var 300-600 and gives the fraction of each side's length
            // drawn toward the apex.
            float per = (var - 300) / 300;
            int step1 = 0;
            int step2 = 1;
            int step3 = 2;
            int diffy = 0;

            // The path starts at the apex's x and the base's y, which is the middle of the base.
            // It runs to the bottom-left vertex, then up that side by per.
            mPath.moveTo(triangleXYZ[step1][0], triangleXYZ[step2][1]);
            mPath.lineTo(triangleXYZ[step3][0], triangleXYZ[step3][1]);
            n = (triangleXYZ[step1][0] - triangleXYZ[step3][0]);
            diffy = triangleXYZ[step3][1] - triangleXYZ[step1][1];
            nx = triangleXYZ[step3][0] + (n * per);
            // ny is shared by both sides, because the two base vertices have the same y.
            ny = triangleXYZ[step3][1] - (diffy * per);
            mPath.lineTo(nx, ny);
            mPath.moveTo(triangleXYZ[step1][0], triangleXYZ[step2][1]);
            // The second stroke goes from the base midpoint to the bottom-right vertex, then up
            // the right side to the same height.
            mPath.lineTo(triangleXYZ[step2][0], triangleXYZ[step2][1]);
            n = (triangleXYZ[step1][0] - triangleXYZ[step2][0]);
            nx = triangleXYZ[step2][0] + (n * per);
            mPath.lineTo(nx, ny);
            mPath.moveTo(triangleXYZ[step1][0], triangleXYZ[step2][1]);
        }
        canvas.drawPath(mPath, mStrokePaint);
    }

    //  時計回り、上からスタート
    private void drawCircle(Canvas canvas, float var, int size, int size2, float width, int strokeColor) {
        // Maps var 0-600 onto a full turn, e.g. var 300 gives 180°.
        float degree = (float) Math.toDegrees(var / 600.0 * (Math.PI * 2));

        if(width < 0.1 ) return;

        mStrokePaint.setStrokeWidth(width);
        mStrokePaint.setColor(strokeColor);

        // draw path
        RectF oval = new RectF();
        // The oval is built from size alone, so the arc is always a circle.
        oval.left = this.mCenterX - (size / 2);
        oval.top = this.mCenterY - (size / 2);
        oval.right = this.mCenterX + (size / 2);
        oval.bottom = this.mCenterY + (size / 2);

        // Draw the current arc
        canvas.drawArc(oval, -90.0f, degree, false, mStrokePaint);
    }


    /**
     * A negative a returns c unchanged. Otherwise only the alpha byte is replaced, e.g. c =
     * 0xFF000000 with a = 128 gives 0x80000000.
     */
    private int getColorAlpha(int c, int a) {
        if(a < 0) {
            return c;
        }
        // convert integer to rgb
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        int alpha = Color.alpha(c);
        int n = Color.argb(a, r, g, b);
        return n;
    }

    private static void debug(String str) {
        if(SharedData.DEBUG)
            Log.d("Respon customInputNumberView", str);
    }





    // Animation
    public void setTextureAnimation(Boolean ani) {
        // An existing timer is cancelled first, so repeated calls leave only one running task.
        if ( ani ) {
            if ( IconAnimeTimer != null) {
                IconAnimeTimer.cancel();
                IconAnimeTimer = null;
            }
            try {
                if ( mHandler == null ) {
                    // new Handler() binds to the looper of the calling thread, which is where the
                    // timer task's posted filter updates will run.
                    mHandler = new Handler();
                }
                if ( colorAnimePaint == null ) {
                    colorAnimePaint = new Paint();
                    colorAnimePaint.setFilterBitmap(true);
                }
                colorAnimeFlag = true;
                // A start above 1.0 makes the first tick mirror it to 0.99, so the filter offset
                // begins near the full value set below.
                colorTime = 1.01f;
                int tmpToshoR = 9;
                int tmpToshoG = 76;
                int tmpToshoB = 32;
                // LightingColorFilter multiplies by 0xffffff, which keeps each channel, then adds
                // the packed RGB offset.
                LightingColorFilter toshoCF = new LightingColorFilter(0xffffff, (tmpToshoR<<16)|(tmpToshoG<<8) | tmpToshoB);
                colorAnimePaint.setColorFilter(toshoCF);

                IconAnimeTimer = new Timer();
                // The first tick runs after 100 ms, then one runs every 50 ms until cancel() is
                // called.
                IconAnimeTimer.schedule(new IconAnimeTimerTask(), 100, 50);
            } catch (Exception e) {
            }
        } else {
            // After the flag is cleared, onDraw goes back to drawing the enabled image with no
            // paint, whatever filter colorAnimePaint still holds.
            colorAnimeFlag = false;
            if ( IconAnimeTimer != null) {
                IconAnimeTimer.cancel();
                IconAnimeTimer = null;
            }
        }
    }

    /**
     * run() executes on the Timer thread, so all view and paint work is posted to mHandler instead
     * of being done here.
     */
    public class IconAnimeTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    float tmpTime;
                    // Folds colorTime 0-2 into a triangle wave. From 1.01, the ticks give 0.99,
                    // 0.75, 0.51, 0.27 and 0.03; at 2.21 colorTime resets to 0, and it then rises
                    // 0, 0.24, 0.48 and onward.
                    if ( colorTime > 1.0 )
                        tmpTime = 2 - colorTime;
                    else
                        tmpTime = colorTime;
                    // Each channel offset is scaled by the wave, e.g. tmpTime 0.5 gives 4, 38 and
                    // 16; the & 0xff keeps each value inside one byte.
                    int tmpToshoR = (int) (tmpTime*9) & 0xff;
                    int tmpToshoG = (int) (tmpTime*76) & 0xff;
                    int tmpToshoB = (int) (tmpTime*32) & 0xff;
                    LightingColorFilter toshoCF = new LightingColorFilter(0xffffff, (tmpToshoR<<16)|(tmpToshoG<<8) | tmpToshoB);
                    colorAnimePaint.setColorFilter(toshoCF);
                    invalidate();
                    colorTime += 0.24f;
                    if ( colorTime >= 2.0f ) colorTime = 0;
                }
            });
        }
    }


}
