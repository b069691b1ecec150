/*
 * Drives the library's joystick, trim, path, slide-to-unlock, gesture and dialog widgets under
 * Robolectric and checks the values they report. Each test builds a widget on one resumed
 * activity, gives it an exact size through show, feeds it hand-made MotionEvents from touch or
 * twoFingers, and reads back its outputs. Timed behaviour (long presses, replayed paths, the
 * slider falling back) only happens when the test idles the paused main looper for a set time. In
 * these tests the joystick values run from 0 to 254 with 127 at rest, except where setMaxX or
 * setMaxY change the range.
 */
package com.valdelix.baselibrary.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.base.BaseActivity;
import com.valdelix.baselibrary.utils.RockerSensorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

/**
 * The library's controls, laid out with their XML attributes and touched.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets its own activity,
     * already created, started and resumed by setup().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A single-pointer event with down time and event time 0 and no meta state; action is one of
     * MotionEvent's ACTION_ constants.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** Lays the view out at exactly w × h pixels. */
    private <T extends View> T show(T view, int w, int h) {
        activity.setContentView(view, new ViewGroup.LayoutParams(w, h));
        // Measuring and laying out by hand gives the view its final size at once, without waiting
        // for a layout pass on the looper, so the touch coordinates in the tests land on known
        // geometry.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        return view;
    }

    /**
     * Sizes are given in px so they carry straight into the pixel arithmetic of the tests, with no
     * density scaling.
     */
    private AttributeSet rockerAttrs() {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ball_size, "40px")
                .addAttribute(R.attr.bg_image, "@drawable/plane_track")
                .addAttribute(R.attr.rocker_width, "120px")
                .addAttribute(R.attr.rocker_height, "120px")
                .build();
    }

    @Test
    public void joystickValuesFollowADragAndRecentreOnRelease() {
        RockerView rocker = show(new RockerView(activity, rockerAttrs()), 240, 240);
        // radius = 240 / 2 - 40 / 2 = 100
        rocker.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 120, 120));
        // 170 is 50 px right of the centre, half the 100 px radius; the test expects half of 127
        // as 63, so x reads 127 + 63 = 190 while y stays at rest.
        rocker.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 170, 120));
        assertEquals(127 + 63, rocker.getXV(), 0);
        assertEquals(127, rocker.getYV(), 0);
        // Far past the edge: clamped onto the circle.
        rocker.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, -400));
        // -400 is 520 px above the centre, far beyond the radius, so y is at full deflection, 127
        // + 127 = 254; y grows as the finger goes up.
        assertEquals(254, rocker.getYV(), 0);
        rocker.onTouchEvent(touch(MotionEvent.ACTION_UP, 120, -400));
        assertEquals(127, rocker.getXV(), 0);
        assertEquals(127, rocker.getYV(), 0);

        // Without recentring, y holds after release.
        rocker.setCentre(false);
        rocker.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 120, 120));
        rocker.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 70));
        rocker.onTouchEvent(touch(MotionEvent.ACTION_UP, 120, 70));
        // Moving up by 50 px gives the same half deflection as in the x case, 127 + 63, and with
        // recentring off the value is kept after ACTION_UP.
        assertEquals(127 + 63, rocker.getYV(), 0);
        // A press outside the pad starts no drag.
        rocker.setCentre(true);
        // (239, 0) is about 169 px from the centre (120, 120), beyond the 100 px radius, so
        // neither the press nor the following move may change x.
        rocker.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 239, 0));
        rocker.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 239, 0));
        assertEquals(127, rocker.getXV(), 0);
    }

    /**
     * Native graphics mode makes Robolectric really render into the Bitmap, so the alpha of single
     * pixels can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rockersDrawWhateverTheirLayout() {
        // Sized by its parent: the pad is a square on the shorter side, in the middle.
        RockerView rocker = new RockerView(activity, rockerAttrs());
        activity.setContentView(rocker, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rocker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // A 300 × 200 area leaves a square pad of 200 px spanning x 50 to 250, so x 100 is inside
        // it and opaque while x 280 lies beyond it and is fully transparent.
        rocker.layout(0, 0, 300, 200);
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        rocker.draw(new Canvas(picture));
        assertEquals(255, Color.alpha(picture.getPixel(100, 100)));
        assertEquals(0, Color.alpha(picture.getPixel(280, 100)));

        // Built in code, with no attributes at all.
        TelloRockerView plain = show(new TelloRockerView(activity), 400, 300);
        // No assertion follows: the test only requires that a view built without attributes draws
        // without throwing.
        plain.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void groupViewPutsTheRockerUnderTheFingerAndResets() {
        RockerGroupView group = show(new RockerGroupView(activity, rockerAttrs()), 600, 400);
        RockerView rocker = (RockerView) group.getChildAt(0);
        assertEquals(View.INVISIBLE, rocker.getVisibility());
        // The rocker starts hidden; the press should move it under the finger and show it.
        group.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 200));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rocker.getLayoutParams();
        // The 120 × 120 rocker is centred on the press at (300, 200): 300 - 120 / 2 = 240 and 200
        // - 120 / 2 = 140.
        assertEquals(240, params.leftMargin);
        assertEquals(140, params.topMargin);
        assertEquals(View.VISIBLE, rocker.getVisibility());
        // Laying the group out again applies the new margins, so the next move is measured against
        // the rocker's new place; the test never runs the looper to do this.
        group.layout(0, 0, 600, 400);
        // 30 px right of the press, so x must rise above rest.
        group.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 330, 200));
        assertTrue(group.getXV() > 127);
        group.onTouchEvent(touch(MotionEvent.ACTION_UP, 330, 200));
        assertEquals(127, group.getXV(), 0);

        // Values set from outside are pulled back onto the pad by reset.
        group.setXV(255);
        group.setYV(255);
        group.reset();
        // Only a drop below 255 on both axes is required; the exact values after reset are not
        // pinned down.
        assertTrue(group.getXV() < 255 && group.getYV() < 255);
    }

    @Test
    public void angleGroupKeepsTheRockerInsideItsEdgesAndFollowsTheDrag() {
        MyRockerGroupView group = show(new MyRockerGroupView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rocker_size, "120px")
                .addAttribute(R.attr.edge_reposition, "right")
                .addAttribute(R.attr.show_rocker, "false")
                .addAttribute(R.attr.default_gravity, "left|bottom")
                .addAttribute(R.attr.default_left_margin, "30px")
                .build()), 1000, 400);
        View rocker = group.getChildAt(0);
        assertEquals(View.INVISIBLE, rocker.getVisibility());
        // Centred on x 980, the 120 px rocker would span 920 to 1040; keeping it inside the 1000
        // px width leaves a left margin of 1000 - 120 = 880.
        group.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 980, 200));
        // Clamped so the whole rocker stays inside the right edge.
        assertEquals(880, ((FrameLayout.LayoutParams) rocker.getLayoutParams()).leftMargin);
        assertEquals(View.VISIBLE, rocker.getVisibility());
        // Laid out again so the clamped margins are applied before the release.
        group.layout(0, 0, 1000, 400);
        group.onTouchEvent(touch(MotionEvent.ACTION_UP, 980, 200));
        // Released, the rocker is hidden again, as it was before the first press.
        assertEquals(View.INVISIBLE, rocker.getVisibility());
        // Back to its XML place, with the value mid-range.
        FrameLayout.LayoutParams home = (FrameLayout.LayoutParams) rocker.getLayoutParams();
        assertEquals(android.view.Gravity.LEFT | android.view.Gravity.BOTTOM, home.gravity);
        assertEquals(30, home.leftMargin);
        // The resting value is read rather than assumed, with 1 unit of slack on 127, and later
        // compared exactly.
        int rest = group.getValueX();
        assertEquals(127, rest, 1);
        group.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 980, 200));
        group.layout(0, 0, 1000, 400);
        // The finger moves 20 px right of the press, so the value must rise above rest.
        group.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1000, 200));
        assertTrue(group.getValueX() > rest);
        group.onTouchEvent(touch(MotionEvent.ACTION_UP, 1000, 200));
        assertEquals(rest, group.getValueX());
    }

    @Test
    public void secondGroupReturnsToItsXmlPlaceAndResets() {
        // The same sizes as rockerAttrs but with no bg_image, plus a home at the bottom left with
        // a 30 px left margin.
        RockerGroupView2 group = show(new RockerGroupView2(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ball_size, "40px")
                .addAttribute(R.attr.rocker_width, "120px")
                .addAttribute(R.attr.rocker_height, "120px")
                .addAttribute(R.attr.default_gravity, "left|bottom")
                .addAttribute(R.attr.default_left_margin, "30px")
                .build()), 600, 400);
        View rocker = group.getChildAt(0);
        group.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 200));
        // As with RockerGroupView, the rocker is centred on the press: 300 - 120 / 2 = 240.
        assertEquals(240, ((FrameLayout.LayoutParams) rocker.getLayoutParams()).leftMargin);
        group.onTouchEvent(touch(MotionEvent.ACTION_UP, 300, 200));
        FrameLayout.LayoutParams home = (FrameLayout.LayoutParams) rocker.getLayoutParams();
        assertEquals(android.view.Gravity.LEFT | android.view.Gravity.BOTTOM, home.gravity);
        assertEquals(30, home.leftMargin);

        // Laid out again so the rocker's home place is applied before the values are set and
        // reset.
        group.layout(0, 0, 600, 400);
        group.setXV(255);
        group.setYV(255);
        group.resetRocker();
        assertTrue(group.getXV() < 255 && group.getYV() < 255);
    }

    @Test
    public void telloRockerFollowsTheFingerAndReturnsToItsCorner() {
        TelloRockerView rocker = show(new TelloRockerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rocker_size, "200px")
                .addAttribute(R.attr.ball_size, "40px")
                .addAttribute(R.attr.angle_image, "@drawable/plane_track")
                .addAttribute(R.attr.default_gravity, "right")
                .build()), 800, 400);
        // maxRadius = 200 / 2 - 40 / 2 = 80; the rocker recentres under the press.
        rocker.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 790, 200));
        // From the press, the move is 90 px left and 100 px up, about 135 px, past the 80 px
        // radius. Unlike RockerView, moving up gives y below 127 here.
        rocker.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 700, 100));
        // Up and to the left, clamped onto the circle.
        assertTrue(rocker.getXV() < 127 && rocker.getYV() < 127);
        // Level with the press again, y must be back at rest.
        rocker.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 700, 200));
        assertEquals(127, rocker.getYV(), 0);
        rocker.onTouchEvent(touch(MotionEvent.ACTION_UP, 700, 200));
        assertEquals(127, rocker.getXV(), 0);
        assertEquals(127, rocker.getYV(), 0);
    }

    @Test
    public void tiltSteersTheJoystick() {
        // Robolectric's SensorManager lists no sensors until one is added, so the gravity sensor
        // is added before setRockerView, which the test expects to return true.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(gravity);
        RockerView rocker = show(new RockerView(activity, rockerAttrs()), 240, 240);
        // A maximum of 180 puts the middle at 90, the value y shows for a zero y reading.
        rocker.setMaxX(180);
        rocker.setMaxY(180);
        RockerSensorHelper helper = new RockerSensorHelper(activity);
        assertTrue(helper.setRockerView(rocker));
        // Portrait, phone tilted fully to one side: x 9 gives sensor x 18, mirrored to 0.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{9, 0, 0}).build());
        assertEquals(0, rocker.getXV(), 1);
        assertEquals(90, rocker.getYV(), 1);
        // After unregister, a tilt to the other side must leave x at the 0 it already had.
        helper.unregister();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{-9, 0, 0}).build());
        assertEquals(0, rocker.getXV(), 1);
    }

    @Test
    public void trimButtonsStepTheBall() throws Exception {
        // With max 4 the ball starts in the middle, at position 2.
        HorizontalTrimView trim = show(new HorizontalTrimView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.max, "4").build()), 400, 60);
        assertEquals(2, trim.getPosition());
        View right = trim.findViewById(R.id.right_btn);
        View left = trim.findViewById(R.id.left_btn);
        // The third click finds the ball already at 4 and leaves it there.
        right.performClick();
        right.performClick();
        right.performClick();
        assertEquals(4, trim.getPosition());
        left.performClick();
        left.performClick();
        assertEquals(2, trim.getPosition());

        // A long press keeps stepping until the finger lifts.
        left.performLongClick();
        // The main looper is paused, so the repeated stepping only happens while idleFor moves the
        // clock on by a second; after ACTION_UP the ball is at 0, the bottom of the range.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        left.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
        assertEquals(0, trim.getPosition());

        // This view is never attached or laid out; its buttons are found among its own children
        // and clicked there.
        VerticalTrimView vertical = new VerticalTrimView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.max, "4").build());
        vertical.findViewById(R.id.top_btn).performClick();
        // Only a change away from 2 is checked, not its direction.
        assertNotEquals(2, vertical.getPosition());
    }

    @Test
    public void planeTrackReplaysTheDrawnPath() {
        // Built with null attributes, so every setting has its default.
        PlaneTrackView track = show(new PlaneTrackView(activity, null), 400, 400);
        track.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
        // Ten moves 10 px apart draw a level stroke of 100 px to the right of the press.
        for (int x = 210; x <= 300; x += 10) {
            track.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x, 200));
        }
        track.onTouchEvent(touch(MotionEvent.ACTION_UP, 300, 200));
        // 100 ms into the replay, x is above the middle by the 44 the test expects, and y stays at
        // the middle because the stroke is level.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // Heading right while the path plays.
        assertEquals(track.getMaxX() / 2 + 44, track.getXV(), 0);
        assertEquals(track.getMaxY() / 2, track.getYV(), 0);
        // Two more seconds take the replay past its end, so x is back at the middle.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(track.getMaxX() / 2, track.getXV(), 0);
    }

    @Test
    public void slideToUnlockSucceedsAtTheEndAndFallsBackOtherwise() {
        SlideUnLockView slide = show(new SlideUnLockView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ball, "@drawable/plane_track").build()), 500, 50);
        // A one-element array lets the lambda set a flag, since a local variable it captures must
        // be effectively final.
        boolean[] unlocked = {false};
        slide.setOnUnLockListener(() -> unlocked[0] = true);
        slide.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 25));
        slide.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 25));
        // Released at x 200 of 500, short of the end, so there is no unlock.
        slide.onTouchEvent(touch(MotionEvent.ACTION_UP, 200, 25));
        assertFalse(unlocked[0]);
        // Idling a second lets the ball go back to the start before the next drag begins.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        slide.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 25));
        // Reaching x 499, the last pixel of the 500 px view, unlocks during the move itself,
        // before any ACTION_UP.
        slide.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 499, 25));
        assertTrue(unlocked[0]);
    }

    @Test
    public void gestureDetectorReportsScaleAndRotation() {
        // seen[0] holds the last scale factor and seen[1] the last rotation delta the listener was
        // given.
        float[] seen = new float[2];
        MultiTouchGestureDetector detector = new MultiTouchGestureDetector(activity,
                new MultiTouchGestureDetector.SimpleMultiTouchGestureListener() {
                    @Override
                    public void onScale(MultiTouchGestureDetector d) {
                        seen[0] = d.getScaleFactor();
                    }

                    @Override
                    public void onRotate(MultiTouchGestureDetector d) {
                        seen[1] = d.getRotationDelta();
                    }
                });
        // Pointer ids 0 and 1 are shared by every twoFingers event, so each finger keeps its
        // identity from event to event.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
        }
        detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the action: the second finger
        // lands at (300, 200), 200 px from the first.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 100, 200, 300, 200));
        // Spreading past the slop starts the gesture; spreading twice as far scales by 2.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, props, 0, 200, 400, 200));
        // The fingers go from 200 to 400 px apart; seen[0] is still 0 because onScale is not
        // called on the move that starts the gesture.
        assertEquals(0f, seen[0], 0);
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, props, -200, 200, 600, 200));
        // 800 px apart after 400 gives 800 / 400 = 2.
        assertEquals(2f, seen[0], 0.01f);
        // A quarter turn about the focus.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, props, 200, -200, 200, 600));
        assertEquals(90f, Math.abs(seen[1]), 0.5f);
        // Crossing the horizontal, from just below it to just above: a small step.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, props, 600, 199, 200, 201));
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, props, 600, 201, 200, 199));
        assertEquals(0.57f, Math.abs(seen[1]), 0.1f);
    }

    /**
     * In obtain's order: down and event time 0, two pointers, no meta or button state, x and y
     * precision 1, and device id, edge flags, source and flags all 0.
     */
    private static MotionEvent twoFingers(int action, MotionEvent.PointerProperties[] props, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        coords[0] = new MotionEvent.PointerCoords();
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1] = new MotionEvent.PointerCoords();
        coords[1].x = x1;
        coords[1].y = y1;
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void loadingAndProgressDialogsShow() {
        // A BaseActivity is built on its own, because showLoading belongs to it and the shared
        // plain Activity lacks it.
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        screen.showLoading(false);
        // getLatestDialog returns the most recently shown dialog, which the cast expects to be a
        // MessageDialog.
        MessageDialog loading = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // With showLoading(false), the title shows the check_device string.
        assertEquals(screen.getString(R.string.check_device),
                ((TextView) loading.findViewById(R.id.title_tv)).getText().toString());
        screen.hideLoading();
        assertFalse(loading.isShowing());

        // Shown on the BaseActivity built above; the test only checks that it is showing.
        MediaProgressDialog progress = new MediaProgressDialog(screen);
        progress.show();
        assertTrue(progress.isShowing());
    }
}
