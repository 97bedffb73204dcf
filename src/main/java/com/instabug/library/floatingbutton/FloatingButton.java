/*
 * Shows a draggable circular button over the current activity's window and reports taps to an
 * invocation listener. show() and refresh() run attach() on the main thread; attach() builds a
 * FloatingContainer holding a DraggableButton and adds it to the decor view, and detach() removes
 * them. The outer fields posX, posY, screen sizes and layoutParams are shared with the inner
 * button: setPosition() turns posX/posY into margins, and EdgeAnimator moves the button toward a
 * target picked by snapToEdge(). On a touch, pressing starts a drag, moving shifts the button by
 * raw deltas, and releasing snaps it to an edge, counting as a click if it was short.
 */
package com.instabug.library.floatingbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.instabug.library.R;
import com.instabug.library.SdkActivity;
import com.instabug.library.SdkState;
import com.instabug.library.StateManager;
import com.instabug.library.invocation.InvocationListener;
import com.instabug.library.invocation.InvocationManager;
import com.instabug.library.invocation.util.Edge;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.tracking.ActivityTracker;
import com.instabug.library.util.threading.ThreadUtils;

public class FloatingButton implements FloatingViewListener<Void>, View.OnClickListener {

    /**
     * Called in onClick after the button has been detached.
     */
    private InvocationListener listener;
    /**
     * The Layout params.
     */
    private FrameLayout.LayoutParams layoutParams;
    /**
     * Rebuilt on every attach and set to null by detach, so callers check it for null.
     */
    private DraggableButton button;
    private FloatingContainer container;
    /**
     * The x position.
     */
    int posX;
    /**
     * The y position.
     */
    int posY = 0;

    /**
     * Side of the square button in pixels, set in attach as 56 dp; for example, density 2.0 gives
     * 112.
     */
    private int buttonSize;

    /**
     * Starts at 0; attach saves the old value before overwriting it so a previous position can be
     * scaled to the new screen.
     */
    private int screenHeight = 0;

    private int screenWidth;
    /**
     * The Real screen width.
     */
    int realScreenWidth = 0;
    /**
     * The Orientation.
     */
    int orientation = 0;
    /**
     * The Density.
     */
    float density;

    /**
     * Instantiates a new Floating button.
     *
     * @param listener the listener notified when the button is clicked
     */
    @SuppressLint("ERADICATE_PARAMETER_NOT_NULLABLE")
    public FloatingButton(InvocationListener listener) {
        this.listener = listener;

    }

    /**
     * Must run on the main thread because it builds views and adds them to the activity's decor
     * view; show() posts it there.
     */
    private void attach(final Activity activity) {
        // Removes any earlier container so only one button sits on the window; it also clears
        // layoutParams when a container existed, which sends this attach into the configured-edge
        // branch.
        detach();

        container = new FloatingContainer(activity);
        orientation = activity.getResources().getConfiguration().orientation;
        container.setId(R.id.floating_button_container);
        this.density = activity.getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = new DisplayMetrics();

        // Saved before the new metrics overwrite them; only the else branch below reads them to
        // scale the old position.
        int prevScreenWidth = screenWidth;
        int prevScreenHeight = screenHeight;

        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

        // Below API 17, realScreenWidth keeps its last value, 0 at first, so the landscape margin
        // adjustment in setPosition does not apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            realScreenWidth = metrics.widthPixels;
        }

        buttonSize = (int) (56 * density);

        button = new DraggableButton(activity);


        ShapeDrawable shadowDrawable = new ShapeDrawable(new OvalShape());
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getPaint().setColor(SettingsManager.getPrimaryColor());
        shadowDrawable.getPaint().setColor(SettingsManager.getPrimaryColor());

        // Both layers use the primary color; the second one is inset by 2 px, so it is the smaller
        // circle drawn on top.
        Drawable[] layers = {shapeDrawable, shadowDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // the first circle fills the whole bounds
        layerDrawable.setLayerInset(0, 0, 0,
                0, 0);
        // the second circle is inset by 2 pixels on every side
        layerDrawable.setLayerInset(1, 2, 2,
                2, 2);

        button.setBackgroundDrawable(layerDrawable);

        Drawable drawable = activity.getResources().getDrawable(R.drawable.floating_button_icon);

        assert drawable != null;

        button.setImageDrawable(drawable);
        button.setScaleType(ImageView.ScaleType.CENTER);

        button.setContentDescription(" ");
        // first placement uses the configured edge, otherwise the previous position is scaled to the new screen size
        if (layoutParams == null) {
            // The y argument of setPosition is the params' duration field, so with the default 250
            // the button starts 250 px from the top, and its x starts 10 px past the chosen screen
            // edge.
            if (InvocationManager.getInstance().getInvocationSettings().getFloatingButtonParams().edge == Edge.LEFT) {
                layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.LEFT);
                button.setLayoutParams(layoutParams);
                button.setPosition(-10, InvocationManager.getInstance().getInvocationSettings().getFloatingButtonParams().duration);
            } else {
                layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.RIGHT);
                button.setLayoutParams(layoutParams);
                button.setPosition(screenWidth + 10, InvocationManager.getInstance().getInvocationSettings().getFloatingButtonParams().duration);
            }

        } else {

            // Keeps the same relative spot when screen size changes: posX 300 from a 1080 width to
            // a 1920 width gives 300 * 1920 / 1080 = 533.3, which rounds to 533.
            float newPositionX = (float) (posX * screenWidth) / prevScreenWidth;
            float newPositionY = (float) (posY * screenHeight) / prevScreenHeight;

            posX = Math.round(newPositionX);
            posY = Math.round(newPositionY);

            // Left and right margins add up to the screen width, and top and bottom margins to its
            // height, matching setPosition.
            layoutParams.leftMargin = posX;
            layoutParams.rightMargin = screenWidth - posX;

            layoutParams.topMargin = posY;
            layoutParams.bottomMargin = screenHeight - posY;

            button.setLayoutParams(layoutParams);
            button.snapToEdge();
        }
        // defensive checks before adding the button to the container
        if (button != null) {
            // A click routes to onClick, which detaches the button and starts the invocation.
            button.setOnClickListener(this);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (container != null) {
                container.addView(button);
            }

        }

        // The decor view is cast to FrameLayout; the container fills the whole window so the
        // button can move anywhere on it.
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.addView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Dropping layoutParams and button makes the next attach start again from the configured edge;
     * container is only nulled when it had a ViewGroup parent to be removed from.
     */
    private void detach() {
        if (container != null) {
            container.removeAllViews();
            layoutParams = null;
            button = null;

            if (container.getParent() != null && container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
                container = null;
            }

        }
    }

    @Override
    public void show() {
        final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        // No button on SdkActivity screens or on activities whose class name contains
        // PlayCoreDialogWrapperActivity; without a current activity nothing happens.
        if (activity != null && !(activity instanceof SdkActivity) && !activity.getClass().getName().contains("PlayCoreDialogWrapperActivity")) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    attach(activity);
                }
            });
        }
    }

    @Override
    public boolean isShown() {
        // Looks up the container by its id on the tracked activity's window, so it reports what is
        // really attached rather than the fields.
        Activity trackedActivity = ActivityTracker.getInstance().getTrackedActivity();
        return trackedActivity != null && trackedActivity.getWindow().findViewById(R.id.floating_button_container) != null;

    }

    @Override
    public void hide() {
        // Posted to the main thread because detach removes views.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                detach();
            }
        });
    }

    @Override
    public void onUpdate(Void arg) {
    }

    /**
     * Gets bounds.
     *
     * @return the bounds
     */
    public Rect getBounds() {
        // The left/top corner is the last raw touch point in screen coordinates, not the view's
        // origin; for example, last touch (100, 200) with a 112 px button gives Rect(100, 200,
        // 212, 312). If either coordinate is 0 (for example, no touch yet), an empty Rect is
        // returned.
        if (button != null) {
            float startX = button.lastRawX;
            float startY = button.lastRawY;
            if (startX != 0 && startY != 0) {
                float endX = startX + button.getWidth();
                float endY = startY + button.getHeight();
                return new Rect((int) startX, (int) startY, (int) endX, (int) endY);
            }
        }

        return new Rect();
    }

    @Override
    public void onClick(View v) {
        // The button is removed before the listener and InvocationManager are told, so it is off
        // screen while the invocation runs.
        detach();
        listener.onInvocationRequested();
        InvocationManager.getInstance().onFloatingButtonClicked(this);
    }

    /**
     * Refresh.
     */
    public void refresh() {

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // When enabled, the button is rebuilt from the configured edge; any other state
                // only removes it.
                if (StateManager.getInstance().getState() == SdkState.ENABLED) {
                    hide();
                    layoutParams = null;
                    show();
                } else {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            detach();
                        }
                    });
                }
            }
        });

    }


    /**
     * The type Floating button params.
     */
    @SuppressWarnings("unused")
    public static class FloatingButtonParams {

        /**
         * The Edge.
         */
        public Edge edge = Edge.RIGHT;
        /**
         * The Duration.
         */
        public int duration = 250;
    }

    /**
     * The type Fling listener.
     */
    static class FlingListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Counts only a mostly vertical downward swipe: from (100, 100) to (130, 250), fullX is 30
         * and fullY is 150, so it returns true, while an upward swipe gives a negative fullY and
         * returns false. Distances are in pixels and velocity is ignored.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            final float fullX = Math.abs(e2.getX() - e1.getX());
            final float fullY = e2.getY() - e1.getY();

            // scroll down
            return fullX < 90 && fullY > 90;
        }
    }

    /**
     * The type Draggable button.
     */
    @SuppressLint("AppCompatCustomView")
    public class DraggableButton extends ImageButton {

        private boolean draggable = true;
        /**
         * True from ACTION_DOWN to ACTION_UP; ACTION_MOVE only moves the button while it is set.
         */
        private boolean dragging = false;
        /**
         * Time of the last ACTION_DOWN, used to treat a release within 200 ms as a click.
         */
        private long pressTime;

        private EdgeAnimator animator;
        private GestureDetector gestureDetector;

        /**
         * Instantiates a new Draggable button.
         *
         * @param context the context
         */
        public DraggableButton(Context context) {
            super(context);
            gestureDetector = new GestureDetector(context, new FlingListener());
            animator = new EdgeAnimator();

            // The button's own id, separate from the container id that isShown searches for.
            setId(R.id.floating_button);
        }

        /**
         * The target x depends on the configured edge and on which half of the screen posX is in.
         * With LEFT, width 1080 and size 112, posX 600 (at least 540) goes to 978 and posX 300
         * goes to -10. The target y keeps posY unless the button would go past the bottom: with
         * height 1920, posY 1850 is above 1808, so it is moved up to 1696.
         */
        private void snapToEdge() {

            float destinationX;
            float destinationY;
            if (InvocationManager.getInstance().getInvocationSettings().getFloatingButtonParams().edge == Edge.LEFT) {
                destinationX = posX >= ((float) screenWidth / 2) ? (screenWidth - buttonSize + 10) : -10;
                if (animator == null) {
                    return;
                }
                destinationY = posY > screenHeight - buttonSize ? screenHeight - buttonSize * 2 : posY;
            } else {
                destinationX = posX >= ((float) screenWidth / 2) ? (screenWidth + 10) : buttonSize - 10;
                if (animator == null) {
                    return;
                }
                destinationY = posY > screenHeight - buttonSize ? screenHeight - buttonSize * 2 : posY;
            }

            animator.animateTo(destinationX, destinationY);

        }

        /**
         * A move whose new y is 50 or less is dropped completely, x included, so the button cannot
         * be dragged into the top 50 px.
         */
        void moveBy(float dx, float dy) {
            float y = posY + dy;
            if (y > 50) {
                setPosition((int) (posX + dx), (int) y);
            }
            if (layoutParams != null && draggable && !dragging) {
                // Snaps only when the right margin is within 50 px of zero and the top margin is
                // within 250 px of half the display height.
                if (Math.abs(layoutParams.rightMargin) < 50 && Math.abs(layoutParams.topMargin - getContext().getResources().getDisplayMetrics().heightPixels / 2) < 250) {
                    snapToEdge();
                }
            }
        }

        /**
         * Without layoutParams, only posX/posY are stored and the view stays where it is.
         */
        void setPosition(int x, int y) {
            posX = x;
            posY = y;

            if (layoutParams != null) {
                layoutParams.leftMargin = posX;
                layoutParams.rightMargin = screenWidth - posX;
                // In landscape, when the real display is wider than the app area, 48 dp more are
                // added to the right margin; for example, 144 px at density 3.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && realScreenWidth > screenWidth) {
                    layoutParams.rightMargin += 48 * density;
                }

                layoutParams.topMargin = posY;
                layoutParams.bottomMargin = screenHeight - posY;

                setLayoutParams(layoutParams);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Every event goes to the gesture detector first; a recognized fling snaps the button
            // and returns early, so lastRawX/lastRawY are not updated for that event.
            boolean isFlingGesture = draggable && gestureDetector != null && gestureDetector.onTouchEvent(event);
            // fling gesture
            if (isFlingGesture) {
                snapToEdge();

                return true;
            }

            float rawX = event.getRawX();
            float rawY = event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressTime = System.currentTimeMillis();
                    if (animator != null) {
                        // Stops a running snap animation so it does not work against the finger.
                        animator.cancel();
                    }
                    dragging = true;
                    break;

                case MotionEvent.ACTION_UP:
                    // A quick release clicks, which detaches the button; the following snapToEdge
                    // then has no effect, because the animator stops once the view has no parent.
                    if (System.currentTimeMillis() - pressTime < 200) {
                        performClick();
                    }
                    dragging = false;

                    snapToEdge();

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        // The delta is measured from the previous event, since the last raw
                        // position is saved after every event; a move from (400, 600) to (410,
                        // 590) gives dx 10 and dy -10.
                        float dx = rawX - lastRawX;
                        float dy = rawY - lastRawY;

                        moveBy(dx, dy);
                    }
                    break;
            }

            // save the X,Y coordinates
            lastRawX = rawX;
            lastRawY = rawY;

            return true;
        }

        @Override
        public void setLayoutParams(ViewGroup.LayoutParams params) {
            // Keeps the outer layoutParams the same object the view uses, so setPosition changes
            // the live params; anything other than FrameLayout.LayoutParams fails the cast.
            layoutParams = (FrameLayout.LayoutParams) params;
            super.setLayoutParams(params);
        }

        /**
         * The Last raw x.
         */
        float lastRawX;
        /**
         * The Last raw y.
         */
        float lastRawY;

        /**
         * Runs on the main looper and posts itself again each time until the 400 ms has passed.
         */
        private class EdgeAnimator implements Runnable {
            private Handler handler = new Handler(Looper.getMainLooper());

            private long startTime;
            private float targetX;
            private float targetY;

            /**
             * Cancel.
             */
            private void cancel() {
                handler.removeCallbacks(this);
            }

            /**
             * Animate to destination.
             *
             * @param destinationX X destination
             * @param destinationY Y destination
             */
            private void animateTo(float destinationX, float destinationY) {
                targetX = destinationX;
                targetY = destinationY;
                // Time runs from this call; run() measures progress against it.
                startTime = System.currentTimeMillis();
                handler.post(this);
            }

            @Override
            public void run() {
                // Stops the animation once the button has left the window, for example after
                // detach.
                if (getParent() == null) {
                    return;
                }
                // Each step moves the given fraction of the remaining distance from the current
                // position, not from the start, so the motion slows down toward the end. With x
                // going from 0 to 1000, a step at 100 ms (0.25) gives 250, and a step at 200 ms
                // (0.5) gives 625. At 400 ms the fraction is capped at 1 and the button lands on
                // the target.
                float fractionDone = (System.currentTimeMillis() - startTime) / 400f;
                fractionDone = Math.min(fractionDone, 1);

                setPosition((int) (posX + fractionDone * (targetX - posX)), (int) (posY + fractionDone * (targetY - posY)));
                if (fractionDone < 1) {
                    handler.post(this);
                }
            }
        }
    }

    /**
     * The type Floating container.
     */
    public static class FloatingContainer extends FrameLayout {

        /**
         * Instantiates a new Floating container.
         *
         * @param context      Context
         */
        public FloatingContainer(Context context) {
            // A plain FrameLayout with its own type, used as the full-window layer that holds the
            // button.
            super(context);
        }

    }
}
