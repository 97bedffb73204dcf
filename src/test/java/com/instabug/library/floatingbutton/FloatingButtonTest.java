/*
 * Runs the floating button under Robolectric against a real resumed activity. setUp resets the
 * shared params and SDK state. It then builds a button whose listener counts requests and records
 * whether the button was still shown when asked. Helpers look up views in that activity's decor,
 * count containers and send synthetic touches straight to the button's onTouchEvent. idle runs
 * posted main-looper work. Tests check placement, dragging, snapping, tapping, refresh and removal
 * by reading layout margins, gravity and the background.
 */
package com.instabug.library.floatingbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.instabug.library.R;
import com.instabug.library.SdkActivity;
import com.instabug.library.SdkState;
import com.instabug.library.StateManager;
import com.instabug.library.invocation.InvocationManager;
import com.instabug.library.invocation.util.Edge;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.tracking.ActivityTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

/**
 * The jobs of the floating button on a 1080 x 1920 px screen at density 2 (a 112 px button).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-xhdpi")
public class FloatingButtonTest {

    /**
     * The same params object the button reads through the InvocationManager singleton, so edits
     * here change what the button does on its next show or refresh; values carry over between
     * tests unless setUp resets them.
     */
    private final FloatingButton.FloatingButtonParams params =
            InvocationManager.getInstance().getInvocationSettings().getFloatingButtonParams();
    private int requests;
    private boolean shownWhenRequested;
    private FloatingButton floatingButton;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        // Registered before the activity is built, so its resume reaches the tracker and the
        // button has a current activity to attach to.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        params.edge = Edge.RIGHT;
        params.duration = 250;
        // Resets the state because the refresh test leaves it DISABLED, which would stop later
        // buttons from showing.
        StateManager.getInstance().setState(SdkState.ENABLED);
        floatingButton = new FloatingButton(() -> {
            requests++;
            // Captured at the moment of the request, so the tap test can tell whether removal came
            // before the listener call.
            shownWhenRequested = floatingButton.isShown();
        });
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    private View find(int id) {
        return controller.get().getWindow().getDecorView().findViewById(id);
    }

    private FrameLayout.LayoutParams buttonParams() {
        return (FrameLayout.LayoutParams) find(R.id.floating_button).getLayoutParams();
    }

    /**
     * Counts direct decor children with the container id, because findViewById would return the
     * first one only and miss a duplicate from a second show.
     */
    private int containers() {
        ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            count += decor.getChildAt(i).getId() == R.id.floating_button_container ? 1 : 0;
        }
        return count;
    }

    private void touch(int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        // No location offset is set, so getRawX and getRawY equal the passed coordinates, which is
        // what the margin arithmetic below depends on.
        find(R.id.floating_button).onTouchEvent(MotionEvent.obtain(now, now, action, rawX, rawY, 0));
    }

    /** Presses, moves and releases after the 200 ms tap window, then lets the glide finish. */
    private void drag(float fromX, float fromY, float toX, float toY) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        Thread.sleep(250);
        touch(MotionEvent.ACTION_UP, toX, toY);
        idle();
    }

    /** Runs main-looper work, the 400 ms glide included. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showAddsOneButtonAtTheConfiguredEdge() {
        SettingsManager.setPrimaryColor(0xFF336699);
        floatingButton.show();
        // The second show must not add a second container.
        floatingButton.show();

        assertEquals(1, containers());
        View button = find(R.id.floating_button);
        FrameLayout.LayoutParams lp = buttonParams();
        assertEquals(112, lp.width);
        assertEquals(Gravity.TOP | Gravity.RIGHT, lp.gravity);
        // Starts 10 px past the right edge, at the configured top of 250.
        assertEquals(-10, lp.rightMargin);
        assertEquals(250, lp.topMargin);
        ShapeDrawable oval = (ShapeDrawable) ((LayerDrawable) button.getBackground()).getDrawable(0);
        assertEquals(0xFF336699, oval.getPaint().getColor());
        assertNotNull(((FloatingButton.DraggableButton) button).getDrawable());
    }

    @Test
    public void noButtonOnSdkActivityOrWithoutResumedActivity() {
        ActivityController<SdkActivity> sdk = Robolectric.buildActivity(SdkActivity.class).setup();
        floatingButton.show();
        // The resumed SdkActivity gets no button.
        assertNull(sdk.get().getWindow().getDecorView().findViewById(R.id.floating_button_container));

        // Pausing clears the tracker's current activity, so with nothing resumed, show adds
        // nothing to the first activity either.
        sdk.pause();
        floatingButton.show();
        assertNull(find(R.id.floating_button_container));
    }

    @Test
    public void showFromAnotherThreadWaitsForTheMainLooper() throws InterruptedException {
        Thread thread = new Thread(floatingButton::show);
        thread.start();
        thread.join();
        // Show called off the main thread has not run yet when the thread ends; the container
        // appears only once the main looper is idled.
        assertNull(find(R.id.floating_button_container));

        idle();
        assertNotNull(find(R.id.floating_button_container));
    }

    @Test
    public void isShownFollowsTheContainerInTheWindow() {
        assertFalse(floatingButton.isShown());
        floatingButton.show();
        assertTrue(floatingButton.isShown());
    }

    @Test
    public void hideRemovesTheButton() {
        floatingButton.show();
        floatingButton.hide();

        assertNull(find(R.id.floating_button_container));
        assertFalse(floatingButton.isShown());
    }

    @Test
    public void tapRemovesTheButtonThenRequestsAnInvocation() {
        floatingButton.show();
        touch(MotionEvent.ACTION_DOWN, 1000, 300);
        // Press and release at the same point with no time between counts as a tap.
        touch(MotionEvent.ACTION_UP, 1000, 300);

        assertEquals(1, requests);
        // The listener saw isShown false, so the button was removed before the invocation was
        // requested.
        assertFalse(shownWhenRequested);
        assertSame(floatingButton, InvocationManager.getInstance().getLastUsedInvoker());
    }

    @Test
    public void dragMovesByTheRawDeltaAndSnapsToTheNearEdge() throws InterruptedException {
        floatingButton.show();
        touch(MotionEvent.ACTION_DOWN, 1000, 300);
        touch(MotionEvent.ACTION_MOVE, 800, 500);
        // A raw x change of -200 moves the button 200 px to the left, so the right margin goes
        // from -10 to 190; the raw y change of +200 takes the top from 250 to 450.
        assertEquals(-10 + 200, buttonParams().rightMargin);
        assertEquals(450, buttonParams().topMargin);

        // a move whose top would be 50 px or less is dropped, x included
        touch(MotionEvent.ACTION_MOVE, 700, 100);
        assertEquals(190, buttonParams().rightMargin);
        assertEquals(450, buttonParams().topMargin);

        Thread.sleep(250);
        touch(MotionEvent.ACTION_UP, 700, 100);
        idle();
        // The release comes after the tap window, so no request is made and the button glides back
        // to the right edge at -10, keeping its top.
        assertEquals(0, requests);
        assertEquals(-10, buttonParams().rightMargin);
        assertEquals(450, buttonParams().topMargin);
    }

    @Test
    public void snapTargetsFollowTheHalfScreenRuleForEachEdge() throws InterruptedException {
        // RIGHT edge, left half: the right margin becomes 1080 - 102
        floatingButton.show();
        // The top would be 250 + 1600 = 1850.
        drag(1000, 300, 400, 1900);
        assertEquals(978, buttonParams().rightMargin);
        // a top past 1808 is pulled up to 1696
        assertEquals(1696, buttonParams().topMargin);

        // LEFT edge: the right half goes to 978, the left half to -10
        params.edge = Edge.LEFT;
        // refresh re-adds the button at the new LEFT edge, so the next drag starts from margin
        // -10.
        floatingButton.refresh();
        drag(100, 300, 700, 300);
        assertEquals(978, buttonParams().leftMargin);

        drag(700, 300, 200, 300);
        assertEquals(-10, buttonParams().leftMargin);
    }

    @Test
    public void downwardFlingSnapsWithoutATap() {
        // With a duration of 1700, a 200 px move 10 ms after the press already puts the top at
        // 1900.
        params.duration = 1700;
        floatingButton.show();
        long start = SystemClock.uptimeMillis();
        View button = find(R.id.floating_button);
        button.onTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 400, 300, 0));
        button.onTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, 400, 500, 0));
        assertEquals(1900, buttonParams().topMargin);
        // The release comes 20 ms after the press, inside the tap window, yet the fling snaps the
        // button instead of requesting an invocation.
        button.onTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, 400, 700, 0));
        idle();

        assertEquals(0, requests);
        assertTrue(floatingButton.isShown());
        assertEquals(1696, buttonParams().topMargin);
    }

    @Test
    public void boundsAreTheLastTouchPlusTheButtonSize() {
        floatingButton.show();
        idle();
        // Bounds stay empty after show and idling until a touch arrives.
        assertTrue(floatingButton.getBounds().isEmpty());

        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // The press point (100, 200) plus the 112 px size in each direction gives (212, 312).
        assertEquals(new Rect(100, 200, 212, 312), floatingButton.getBounds());
    }

    @Test
    public void refreshShowsTheConfiguredEdgeOrRemovesWhenDisabled() {
        floatingButton.show();
        params.edge = Edge.LEFT;
        SettingsManager.setPrimaryColor(0xFF884422);
        // refresh rebuilds the button with the new edge and color while keeping just one
        // container.
        floatingButton.refresh();

        assertEquals(1, containers());
        assertEquals(Gravity.TOP | Gravity.LEFT, buttonParams().gravity);
        assertEquals(-10, buttonParams().leftMargin);
        LayerDrawable background = (LayerDrawable) find(R.id.floating_button).getBackground();
        assertEquals(0xFF884422, ((ShapeDrawable) background.getDrawable(0)).getPaint().getColor());

        StateManager.getInstance().setState(SdkState.DISABLED);
        floatingButton.refresh();
        assertNull(find(R.id.floating_button_container));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    public void landscapeWithWiderRealScreenAddsToTheRightMargin() {
        // The window is 960 dp × 2 = 1920 px wide, so a real width of 2016 leaves 96 px over.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(2016);
        floatingButton.show();

        // The 96 px extra is added to the -10 right margin, giving 86.
        assertEquals(-10 + 96, buttonParams().rightMargin);
    }
}
