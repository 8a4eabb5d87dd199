package com.talratra;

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
 * talratra.contacts, if set), starts the launcher HomePageActivity, prints the texts on its screen and writes
 * target/home-screen.png. Left out of the normal test run (pom: surefire excludes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class StartApp {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(PhoneContactsProvider.class, PhoneContactsProvider.AUTHORITY);
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		Thread.sleep(3000);
		ShadowLooper.idleMainLooper();
		View screen = home.getWindow().getDecorView();
		System.out.println("Home screen:");
		print(screen);
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/home-screen.png");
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
