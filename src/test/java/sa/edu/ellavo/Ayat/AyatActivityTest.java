/*
 * Checks that the launcher activity is AyatActivity and that its window keeps the screen on. It
 * also checks that the web view with id 100 loads the start page with zoom turned off, and that a
 * splash dialog is showing with the spl drawable as its background.
 */
package sa.edu.ellavo.Ayat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AyatActivityTest {
	@Rule
	public final Start app = new Start();

	@Test
	public void startsFromTheManifestWithThePageSplashAndScreenOn() {
		assertTrue(app.activity instanceof AyatActivity);
		assertNotEquals(0, app.activity.getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON);
		WebView view = app.activity.findViewById(100);
		assertEquals(Start.PAGE, shadowOf(view).getLastLoadedUrl());
		assertFalse(view.getSettings().getBuiltInZoomControls());
		assertFalse(view.getSettings().supportZoom());

		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// The splash's view is the first child of the dialog's content, and the drawable's source
		// resource id identifies the image.
		ViewGroup content = splash.findViewById(android.R.id.content);
		assertEquals(R.drawable.spl, shadowOf(content.getChildAt(0).getBackground()).getCreatedFromResId());
	}
}
