package stubs;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.elmevia.agenda.PHOAgendaActivity;
import com.elmevia.month.PHOMonthVActivity;

import stubs.calendar.CalendarProviderStub;
import stubs.web.WebServiceStub;

/**
 * The start: runs the app in its host, Robolectric, as a user launches it. It starts the
 * stand-ins, seeds the calendar provider, sends the launcher intent, follows each activity the
 * app starts, prints what each screen shows and writes a PNG of it under target/start/.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR")
public class AgendaStart {
	private static final File OUT = new File("target/start");

	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
		CalendarProviderStub.seed(ctx.getContentResolver());
		WebServiceStub.start();
		OUT.mkdirs();

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
		int screen = 0;
		while (intent != null && screen < 10) {
			ResolveInfo target = ctx.getPackageManager().resolveActivity(intent, 0);
			if (target == null) {
				System.out.println("Nothing here answers " + intent);
				break;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			settle();
			screen++;
			System.out.println("== Screen " + screen + ": " + cls.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
			if (!activity.isFinishing()) {
				View root = activity.getWindow().getDecorView();
				if (activity instanceof PHOMonthVActivity) {
					System.out.println("   month shown: " + new SimpleDateFormat("MMMM yyyy", Locale.FRANCE)
							.format(PHOAgendaActivity.getCommonSelectedDate().getTime()));
				}
				printTexts(root);
				File png = new File(OUT, screen + "-" + cls.getSimpleName() + ".png");
				Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bmp));
				FileOutputStream out = new FileOutputStream(png);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				System.out.println("   picture: " + png.getAbsolutePath());
			}
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	/** Lets background loads finish and their results reach the main thread. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(150);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
