/*
 * Drives InitPlugin's actions through the Start rule and checks both the encoded answers and their
 * effects on storage, started intents and window flags. check copies the bundled data under Ayat
 * on the external storage and answers the storage path. The callback number in each answer grows
 * with every call in a test, which the expected suffixes InitPlugin1, 2 and 3 follow. Robolectric
 * shadows set the storage state, add a removable card and register file system statistics.
 */
package plugins.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.WindowManager.LayoutParams;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CordovaWebView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import sa.edu.ellavo.Ayat.Start;

@RunWith(RobolectricTestRunner.class)
public class InitPluginTest {
	@Rule
	public final Start app = new Start();

	/**
	 * Masks the window's current flags so that a test checks only the bits it cares about.
	 */
	private int flags(int mask) {
		return app.activity.getWindow().getAttributes().flags & mask;
	}

	private File ayat(String path) {
		return new File(app.storage, "Ayat/" + path);
	}

	@Test
	public void checkCopiesTheBundledDataAndAnswersThePath() throws Exception {
		// A successful answer ends with the string marker s followed by the storage path.
		assertTrue(app.call("InitPlugin", "check", "[\"0\"]").endsWith(" S01 InitPlugin1 s" + app.storage.getPath()));
		assertTrue(ayat("audio").isDirectory());
		// Each script's image folder gets a .nomedia file.
		for (String script : new String[] {"hafs", "tajweed", "warsh"})
			assertTrue(ayat("images/" + script + "/.nomedia").isFile());
		for (String path : new String[] {"images/hafs/1.png", "images/hafs/2.png", "data/ayat.ayt", "data/amaken_hafs.ayt",
				"data/amaken_tajweed.ayt", "data/amaken_warsh.ayt", "tarajem/ar_muyassar.ayt", "tarajem/en_sahih.ayt"})
			assertTrue(path, ayat(path).length() > 0);
	}

	@Test
	public void checkSkipsTheCopyWhenTheDataIsThereUnlessForced() throws Exception {
		app.call("InitPlugin", "check", "[\"0\"]");
		// Overwriting ayat.ayt with one byte shows whether a later check copies again: with "0"
		// the single byte remains, and with "1" the full file replaces it.
		Files.write(ayat("data/ayat.ayt").toPath(), new byte[] {1});
		assertTrue(app.call("InitPlugin", "check", "[\"0\"]").endsWith(" S01 InitPlugin2 s" + app.storage.getPath()));
		assertEquals(1, ayat("data/ayat.ayt").length());
		assertTrue(app.call("InitPlugin", "check", "[\"1\"]").endsWith(" S01 InitPlugin3 s" + app.storage.getPath()));
		assertTrue(ayat("data/ayat.ayt").length() > 1);
	}

	@Test
	public void checkFailsWithoutStorageOrWhenADatabaseCannotBeWritten() {
		// A directory standing at the database's path makes copying it fail, which gives DBS Not
		// Copied.
		assertTrue(ayat("data/ayat.ayt/taken").mkdirs());
		assertTrue(app.call("InitPlugin", "check", "[\"0\"]").endsWith(" F09 InitPlugin1 sDBS Not Copied"));
		// With storage removed, even a forced check answers NO_SD.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(app.call("InitPlugin", "check", "[\"1\"]").endsWith(" F09 InitPlugin2 sNO_SD"));
	}

	/**
	 * Makes getExternalFilesDirs return a second entry with a removable card's path, which extP
	 * then answers.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowCardContext extends ShadowContextImpl {
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			return new File[] {getExternalFilesDir(type), new File("/storage/1234-ABCD/Android/files")};
		}
	}

	@Test
	public void extPAnswersNothingWithoutARemovableCard() {
		// Without that shadow, the answer ends in an empty string after the marker s.
		assertTrue(app.call("InitPlugin", "extP", "[]").endsWith(" S01 InitPlugin1 s"));
	}

	@Test
	@Config(shadows = ShadowCardContext.class)
	public void extPAnswersTheRemovableCard() {
		assertTrue(app.call("InitPlugin", "extP", "[]").endsWith(" S01 InitPlugin1 s/storage/1234-ABCD/Android/files"));
	}

	@Test
	public void sendSharesSubjectAndBodyOrAnswersJsonError() {
		assertTrue(app.call("InitPlugin", "send", "[\"s\",\"b\"]").endsWith(" S01 InitPlugin1 sOK"));
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("s", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("b", intent.getStringExtra(Intent.EXTRA_TEXT));
		// With the body missing, send answers F09 JSON_ERROR, and the callback number is now 2.
		assertTrue(app.call("InitPlugin", "send", "[\"s\"]").endsWith(" F09 InitPlugin2 sJSON_ERROR"));
	}

	@Test
	public void keeplightAndShowstatusSetTheWindowFlags() {
		// With "no", keeplight clears keep-screen-on and showstatus sets fullscreen; with "yes",
		// each does the reverse.
		app.call("InitPlugin", "keeplight", "[\"no\"]");
		app.call("InitPlugin", "showstatus", "[\"no\"]");
		assertEquals(LayoutParams.FLAG_FULLSCREEN, flags(LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_FULLSCREEN));
		app.call("InitPlugin", "keeplight", "[\"yes\"]");
		app.call("InitPlugin", "showstatus", "[\"yes\"]");
		assertEquals(LayoutParams.FLAG_KEEP_SCREEN_ON, flags(LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_FULLSCREEN));
	}

	@Test
	public void megabytesAvailableCountsTheFreeSpace() {
		// The expected megabytes are 256 available blocks of ShadowStatFs.BLOCK_SIZE bytes,
		// divided by 1024 * 1024.
		ShadowStatFs.registerStats(app.storage, 1024, 512, 256);
		// View id 100 is the Cordova web view, and its plugin manager returns the plugin instance
		// the calls run on.
		InitPlugin plugin = (InitPlugin) ((CordovaWebView) app.activity.findViewById(100)).pluginManager.getPlugin("InitPlugin");
		assertEquals(256f * ShadowStatFs.BLOCK_SIZE / (1024 * 1024), plugin.megabytesAvailable(app.storage), 0.001f);
	}
}
