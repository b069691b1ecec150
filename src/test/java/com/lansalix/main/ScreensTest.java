/*
 * Exercises the parts screen and the block-coding screen in Robolectric. The parts test steps the
 * number picker's listener through each index and checks for the matching picture and a distinct
 * text. The coding test shows a block group, drags blocks with synthetic touch events, and checks
 * where each one lands by its left edge plus translation. It then resets the screen.
 */
package com.lansalix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void eachPartShowsItsPictureAndText() {
        // The screen opens on the controller picture, the fifth entry (index 4) of pictures below.
        BuildingView screen = Robolectric.buildActivity(BuildingView.class).setup().get();
        NumberPicker picker = screen.findViewById(R.id.numberpicker_building);
        ImageView picture = screen.findViewById(R.id.imageView_controller);
        TextView text = screen.findViewById(R.id.textView_controller);
        assertEquals(R.drawable.controller, shadowOf(picture.getBackground()).getCreatedFromResId());
        int[] pictures = {R.drawable.propeller, R.drawable.motor, R.drawable.arm, R.drawable.body, R.drawable.controller,
                R.drawable.battery, R.drawable.driver, R.drawable.steering_engine, R.drawable.shield};
        Set<String> texts = new HashSet<>();
        for (int value = 0; value < pictures.length; value++) {
            // Calls the listener directly with 4 as the old value, because setting a
            // NumberPicker's value in code does not fire it.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 4, value);
            assertEquals(pictures[value], shadowOf(picture.getBackground()).getCreatedFromResId());
            texts.add(text.getText().toString());
        }
        // Nine distinct strings show that each index has its own text.
        assertEquals(pictures.length, texts.size());
        screen.findViewById(R.id.building_back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Presses at (10, 10), moves and lifts at (toRawX, 300), then idles the main looper for a
     * second so that posted work, such as the snap-back, finishes before positions are read.
     */
    private static void drag(View block, int toRawX) {
        block.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        block.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toRawX, 300, 0));
        block.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toRawX, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void blocksShowByGroupSnapBackOnTheLeftAndStayOnTheRight() {
        ActivityController<CodingView> controller = Robolectric.buildActivity(CodingView.class).setup();
        CodingView screen = controller.get();
        View motor = screen.findViewById(R.id.coding_motor);
        View motor1 = screen.findViewById(R.id.coding_motor1);
        // Blocks stay hidden until their group's button is clicked.
        assertEquals(View.INVISIBLE, motor.getVisibility());
        screen.findViewById(R.id.button1).performClick();
        assertEquals(View.VISIBLE, motor.getVisibility());
        assertEquals(View.INVISIBLE, motor1.getVisibility());

        // Halves are judged against the display width. For example, a 320-pixel display drops at
        // 80 and 240, and the program column sits at 217.6.
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int home = motor.getLeft();
        // Dropped on the left half: back to where it started.
        drag(motor, width / 4);
        // Position is read as left plus translation with a one-pixel tolerance, so a move made by
        // translation counts too.
        assertEquals(home, motor.getLeft() + motor.getTranslationX(), 1f);
        // A block that snapped back leaves its group button enabled; after a drop on the right,
        // the button is disabled.
        assertTrue(screen.findViewById(R.id.button1).isEnabled());
        // Showing the group again keeps the spot it started from.
        screen.findViewById(R.id.button1).performClick();
        drag(motor, width / 4);
        assertEquals(home, motor.getLeft() + motor.getTranslationX(), 1f);
        // A tap on another block, with no move, leaves it where it is.
        View led = screen.findViewById(R.id.coding_led);
        int ledHome = led.getLeft();
        // Down and up at the same point, with no move between.
        led.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        led.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(ledHome, led.getLeft() + led.getTranslationX(), 1f);

        // Dropped on the right half: into the program column at 68% of the width.
        drag(motor, width * 3 / 4);
        assertEquals(width * 0.68f, motor.getLeft() + motor.getTranslationX(), 1f);
        // Placing a block disables its group button and hides coding_led.
        assertFalse(screen.findViewById(R.id.button1).isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.coding_led).getVisibility());

        // Reset finishes this screen and starts a fresh CodingView.
        screen.findViewById(R.id.button_reset).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(CodingView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
