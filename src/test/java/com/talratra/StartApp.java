package com.talratra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortarex.home.HomePageActivity;
import com.talratra.stubs.PhoneContactsProvider;
import com.talratra.testing.RealTabHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: the host's part only. Registers the phone's contacts stand-in (file named by
 * talratra.contacts, if set), starts the launcher HomePageActivity and the screen that it starts, if any (the
 * first-run Wellcome on a fresh install), prints the texts on the screen on top and writes target/start-screen.png.
 * Left out of the normal test run (pom: surefire excludes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class StartApp {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(PhoneContactsProvider.class, PhoneContactsProvider.AUTHORITY);
		Activity shown = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		Thread.sleep(3000);
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(shown).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			ShadowLooper.idleMainLooper();
		}
		View screen = shown.getWindow().getDecorView();
		System.out.println(shown.getClass().getSimpleName() + " screen:");
		print(screen);
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			print(((ViewGroup) v).getChildAt(i));
	}
}
