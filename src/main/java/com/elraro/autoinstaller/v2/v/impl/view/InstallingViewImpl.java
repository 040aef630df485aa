/*
 * Draws an installation progress strip: a tip line of text, a rounded bar that fills from left to
 * right, and a rocket whose tail flickers while it slides along the bar. The constructor builds
 * the children in a fixed order. refreshPercent then drives two short animators: one moves the
 * rocket's translationX, and one feeds the bar's InstallerProgress through its currentProgress
 * property. OnClick lets D-pad keys step the same percent, and destroy stops the endlessly
 * repeating tail animation.
 */
package com.elraro.autoinstaller.v2.v.impl.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elraro.autoinstaller.DisplayScale;
import com.elraro.autoinstaller.R;
import com.elraro.autoinstaller.v2.ui.impl.InstallStageView;

public class InstallingViewImpl extends BaseView implements InstallStageView.ProgressView {
    /** logo在移动的的最小x坐标 */
    private static final int ROCKET_MIN_X = DisplayScale.scaleWidth(0);
    /** logo在移动的的最大x坐标 */
    private static final int ROCKET_MAX_X = DisplayScale.scaleWidth(1057);
    /** 底部进度条 */
    private InstallerProgress progressBg = null;
    /** 火箭布局 */
    private FrameLayout rocketLayout = null;
    private Context mContext = null;
    /**
     * Last percent accepted by refreshPercent, and the base from which OnClick steps. It starts at
     * 0.
     */
    private int currentProgress = 0;
    /** logo在移动的动画 */
    private ObjectAnimator animatorRocket = null;
    private ObjectAnimator animatorProgress = null;
    private ObjectAnimator animatorTail = null;
    /**
     * 0 selects the hard-coded tip string in addTipText; any other value uses the install_tip_text
     * resource.
     */
    private int installType = 0;

    public InstallingViewImpl(Context context, int installType) {
        super(context);
        mContext = context;
        this.installType = installType;

        // Children draw in the order they are added, so the rocket, added last, sits on top of the
        // bar.
        initLayout();
        addTipText();
        addProgressLine();
        addRocket();
    }

    private void addProgressLine() {
        progressBg = new InstallerProgress(mContext);
        progressBg.setBackgroundResource(R.drawable.install_bg);
        // The bar is as wide as the root (1174 scaled) and 45 tall, pinned to the bottom of the
        // 100-tall root, which leaves the top for the tip text.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayScale.scaleWidth(1174), DisplayScale.scaleWidth(45));
        params.gravity = Gravity.BOTTOM;
        addView(progressBg, params);
    }

    /**
     * 设置火箭
     */
    private void addRocket() {
        rocketLayout = new FrameLayout(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // Translating this one wrapper moves the tail and body together, starting 10 scaled units
        // in from the left edge.
        params.bottomMargin = DisplayScale.scaleWidth(3);
        params.leftMargin = DisplayScale.scaleWidth(10);
        addView(rocketLayout, params);

        View tailView = new View(mContext);
        tailView.setBackgroundResource(R.drawable.install_rocket_tail);
        FrameLayout.LayoutParams tailParams = new FrameLayout.LayoutParams(DisplayScale.scaleWidth(55),
                DisplayScale.scaleWidth(24));
        // Tail and body both hug the wrapper's right edge, and the 40 right margin pushes the tail
        // left. At scale 1 the wrapper is max(55 + 40, 53) = 95 wide, so the 53-wide body covers
        // the tail's last 13 units.
        tailParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
        tailParams.rightMargin = DisplayScale.scaleWidth(40);
        rocketLayout.addView(tailView, tailParams);

        // The tail pulses in 250 ms passes, reversing each time, until destroy cancels it.
        animatorTail = ObjectAnimator.ofFloat(tailView, "scaleX", 0.9f,1.2f,0.8f,1.1f);
        animatorTail.setDuration(250);
        animatorTail.setRepeatCount(ValueAnimator.INFINITE);
        animatorTail.setRepeatMode(ValueAnimator.REVERSE);
        animatorTail.start();

        View bodyView = new View(mContext);
        bodyView.setBackgroundResource(R.drawable.install_rocket);
        FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(DisplayScale.scaleWidth(53),
                DisplayScale.scaleWidth(40));
        bodyParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
        // The body is added after the tail so it draws over the overlapping part.
        rocketLayout.addView(bodyView, bodyParams);
    }

    private void addTipText() {
        TextView textView = new TextView(mContext);
        if(installType==0){
            textView.setText("正在安装，请稍候...");
        }else {
            textView.setText(R.string.install_tip_text);
        }
        // setTextSize without a unit takes sp, so the scaled height is used as an sp value.
        textView.setTextSize(DisplayScale.scaleHeight(32));
        textView.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (DisplayScale.scaleWidth(20));
        addView(textView, params);
    }

    /**
     * 设置根View在父容器中的布局属性
     */
    private void initLayout() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayScale.scaleWidth(1174),
                DisplayScale.scaleWidth(100));
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
    }

    /**
     * 设置新进度
     *
     * @param progress 进度范围（0-100）
     */
    private void setNewProgress(int progress) {
        // The animator is built once and its update listener is attached only then; later calls
        // just retarget it and start it again.
        if (animatorProgress == null) {
            // With a single target value, the start is read from the bar through
            // getCurrentProgress, so each run begins where the bar last stopped.
            animatorProgress = ObjectAnimator.ofFloat(progressBg, "currentProgress", progress);
            animatorProgress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // setProgress turns the animated percent into the fill width and requests a
                    // redraw.
                    progressBg.setProgress((float) animation.getAnimatedValue());
                }
            });
        }

        animatorProgress.setFloatValues(progress);
        animatorProgress.setInterpolator(new DecelerateInterpolator());
        animatorProgress.setDuration(100);
        // Each call animates to the new target over 100 ms and slows near the end.
        animatorProgress.start();
    }

    /**
     * 设置新的X坐标
     * @param progress 进度范围（0-100）
     */
    private void setNewRocketX(int progress) {
        // For example, progress 40 gives newX = 0.4 × ROCKET_MAX_X, about 422.8 at scale 1, and 0
        // returns the rocket to its layout position.
        float newX = (progress / 100f) * ROCKET_MAX_X;
        if (animatorRocket == null) {
            // No update listener is needed here, because translationX is a View property the
            // animator sets directly.
            animatorRocket = ObjectAnimator.ofFloat(rocketLayout, "translationX", newX);
        }
        animatorRocket.setFloatValues(newX);
        animatorRocket.setInterpolator(new DecelerateInterpolator());
        animatorRocket.setDuration(100);
        animatorRocket.start();
    }


    @Override
    public void refreshPercent(int progress) {
        // Values outside 0..100 are ignored entirely, leaving the rocket, the bar and
        // currentProgress unchanged.
        if (progress >= 0 && progress <= 100) {
            setNewRocketX(progress);
            setNewProgress(progress);
            currentProgress = progress;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    public void OnClick(KeyEvent event) {
        // Every non-up action counts, so a held key's repeated down events keep stepping. Any
        // other key just re-applies the current percent.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            // D-pad left and right each move the progress 5, clamped to 0..100.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                int progress = currentProgress - 5;
                if (progress >= 0)
                    currentProgress = progress;
                else
                    currentProgress = 0;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int progress = currentProgress + 5;
                if (progress <= 100)
                    currentProgress = progress;
                else
                    currentProgress = 100;
            }
            refreshPercent(currentProgress);
        }
    }

    /**
     * Only the tail animator, which repeats forever, is cancelled. The progress animators run 100
     * ms, and removing the bar's listener stops further setProgress calls.
     */
    public void destroy() {
        if (animatorProgress != null) {
            animatorProgress.removeAllUpdateListeners();
        }
        if (animatorRocket != null) {
            animatorRocket.removeAllUpdateListeners();
        }
        if (animatorTail != null) {
            animatorTail.cancel();
        }
    }

    /**
     * 进度条
     */
    private static class InstallerProgress extends View {
        /**
         * During animation this holds the animated value (0..100). setProgress, called from the
         * update listener, overwrites it with a fraction (0..1), but the animator sets the value
         * after its listeners, so each frame ends on the percent the next animation starts from.
         */
        private float currentProgress = 0;
        /** 进度的最终区域 */
        private RectF rect = null;
        /** 画笔 */
        private Paint paint = null;

        /** 往左偏移 */
        private static final int LEFT_PADDING = DisplayScale.scaleWidth(12);
        /** 往上偏移 */
        private static final int TOP_PADDING = DisplayScale.scaleWidth(13);
        /** 底部坐标 */
        private static final int BOTTOM_PADDING = DisplayScale.scaleWidth(32);
        /** logo的长度 */
        private static final int ROCKET_LENGTH = DisplayScale.scaleWidth(60);

        /**
         * setProgress(0) sizes the rect before layout. With fraction 0 the zero width has no
         * effect, which gives a stub of LEFT_PADDING + ROCKET_LENGTH.
         */
        public InstallerProgress(Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#70c108"));
            paint.setStyle(Paint.Style.FILL);
            rect = new RectF();
            setProgress(0);
        }

        public float getCurrentProgress() {
            return currentProgress;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The rect is recomputed only in setProgress, so the drawn fill reflects the view
            // width at the last progress update.
            canvas.drawRoundRect(rect, DisplayScale.scaleWidth(10), DisplayScale.scaleWidth(10), paint);
        }

        /**
         * The ObjectAnimator calls this through the "currentProgress" property name; it stores the
         * raw value without redrawing.
         */
        public void setCurrentProgress(float currentProgress) {
            this.currentProgress = currentProgress;
        }

        /**
         * 根据进度百分比更新画布
         * @param progress 百分比值
         */
        public void setProgress(float progress) {
            currentProgress = progress / 100.0f;
            rect.left = LEFT_PADDING;
            rect.top = TOP_PADDING;
            // The fill grows from a stub under the rocket to the padded right edge. At scale 1
            // with width 1174, 50% gives 12 + 60 + 0.5 × (1174 − 24 − 60) = 617.
            rect.right = LEFT_PADDING + ROCKET_LENGTH + currentProgress * (getWidth() - LEFT_PADDING * 2 - ROCKET_LENGTH);
            rect.bottom = BOTTOM_PADDING;
            invalidate();
        }
    }

}
