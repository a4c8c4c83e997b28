/*
 * Drives views the way a user does and reads what they show. Touches are built as MotionEvent
 * sequences with chosen event times, and the main looper's clock is advanced past the framework's
 * timeouts. Menu picks, rotations and the intents an activity sent are read through Robolectric's
 * shadows. follow and settle from AgendaTestEnv turn those intents into running activities.
 */
package com.elmevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.robolectric.RuntimeEnvironment;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.elmevia.events.PHOEvent;
import com.elmevia.events.PHOEventsLoader;
import com.elmevia.timeutil.PHOGregorianCalendar;

/** What a user does to the views and sees of them: drawing, touches, menu, rotation, started screens. */
public final class Screen {
	/** Draws the view as the screen does, after its redraw requests and loads have settled. */
	public static Bitmap show(View view) throws InterruptedException {
		// Draws, settles, and draws again. The third drawing is returned, so redraws requested by
		// the first drawings or by loads they started are taken into account. The view must
		// already have a size, or createBitmap throws.
		for (int i = 0;; i++) {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			if (i == 2) {
				return bitmap;
			}
			AgendaTestEnv.settle();
		}
	}

	/** A tap, then the pause after it that keeps the next one from being a double tap. */
	public static void tap(View view, float x, float y) {
		// A step of 0 sends no move events: down and up at the same point, 50 ms apart.
		move(view, x, y, x, y, 0, 50);
		// Advances the looper clock past the double-tap timeout, so the gesture detector delivers
		// the single tap and a following tap starts anew.
		idle(ViewConfiguration.getDoubleTapTimeout() + 100);
	}

	public static void longPress(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the clock past the long-press timeout while the finger is down lets the
		// pending long-press callback run before the up event.
		idle(ViewConfiguration.getLongPressTimeout() + 100);
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A quick finger move: a fling. */
	public static void swipe(View view, float x0, float y0, float x1, float y1) {
		// Five moves 10 ms apart and the up at 50 ms make a fast movement, which the velocity
		// tracker reads as a fling.
		move(view, x0, y0, x1, y1, 10, 50);
	}

	/** A finger move of 5 steps; with a long pause before lifting (a drag) nothing flings. */
	public static void move(View view, float x0, float y0, float x1, float y1, long step, long up) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Each move is k fifths of the way: from x 250 to 50, the moves land at 210, 170, 130, 90
		// and 50.
		for (int k = 1; step > 0 && k <= 5; k++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * k, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * k / 5, y0 + (y1 - y0) * k / 5, 0));
		}
		// The up event's time is t + up. A large up value after the moves leaves a gap that brings
		// the measured velocity down to nothing.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + up, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	public static void idle(long millis) {
		// Moves the paused main looper's clock forward and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Picks a main menu item and returns the activity it started. */
	public static Activity menu(Activity activity, int itemId) throws Exception {
		// Acts as the options-menu selection would, then builds the activity that the selection
		// started.
		shadowOf(activity).clickMenuItem(itemId);
		return AgendaTestEnv.follow(activity);
	}

	/** Turns the device ("land" or "port"); the views handle the change themselves (manifest configChanges). */
	public static void rotate(Activity activity, String orientation) {
		// "+" adds the orientation to the current qualifiers rather than replacing them, so the
		// locale and width a test set stay in force.
		RuntimeEnvironment.setQualifiers("+" + orientation);
		// Calls the activity's handler directly on a copy of the new configuration. The activity
		// is not recreated.
		activity.onConfigurationChanged(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
	}

	/** Asserts the activity last started the given screen. */
	public static void assertOpened(Activity from, Class<?> screen) {
		// Reads and removes the intent, so it cannot be followed afterwards.
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	/** The event whose details the activity last asked for. */
	public static String detailsAsked(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The event id is the last segment of the intent's data URI, looked up among the loaded
		// events.
		return PHOEventsLoader.getEventWithId(ContentUris.parseId(intent.getData())).title.toString();
	}

	/** The start of the event whose creation the activity last asked for. */
	public static PHOGregorianCalendar creationAsked(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		assertEquals("vnd.android.cursor.item/event", intent.getType());
		PHOGregorianCalendar begin = new PHOGregorianCalendar();
		// With no startDate extra this returns the epoch, which would fail any date assertion.
		begin.setTimeInMillis(intent.getLongExtra("startDate", 0));
		return begin;
	}

	/** The titles of the timed events in each column a day or week view lays out. */
	public static List<List<String>> titles(List<? extends List<PHOEvent>> columns) {
		return columns.stream().map(c -> c.stream().map(e -> e.title.toString()).collect(Collectors.toList()))
				.collect(Collectors.toList());
	}

	/** A value the view computed for what it draws. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object view, String name) throws Exception {
		// Reads only fields declared on the object's own runtime class, not inherited ones.
		Field f = view.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(view);
	}
}
