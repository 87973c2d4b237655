package com.cymeto.bus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymeto.bus.activity.BusplayActivity;
import com.cymeto.bus.activity.CityActivity;
import com.cymeto.bus.activity.InitActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app as its host would, against the stand-in transit service, and
 * carries a first start through as a user: the launcher's InitActivity, the first city tapped in
 * CityActivity, the data loaded, the main screen. Prints what each screen shows and saves a PNG
 * of each under target/screens. Not a test: surefire's default pattern leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void firstStart() throws IOException {
		final BusplayActivity main = firstStart(0);
		waitFor("the main screen's version check", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getVersion() != null;
			}
		});
		for (Activity screen : new Activity[] { openedOf(InitActivity.class), openedOf(CityActivity.class), main }) {
			show(screen);
		}
	}

	private static void show(Activity screen) throws IOException {
		View decor = screen.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(decor, texts);
		System.out.println("== " + screen.getClass().getSimpleName() + ":" + texts);
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(dir, screen.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   saved " + png.getPath());
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
