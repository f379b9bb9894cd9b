/*
 * Checks ToolsPlugin's openurl, close and send actions by calling them through the Start rule,
 * then inspecting the intents and task state that Robolectric's activity shadow records.
 */
package plugins.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sa.edu.ellavo.Ayat.Start;

@RunWith(RobolectricTestRunner.class)
public class ToolsPluginTest {
	@Rule
	public final Start app = new Start();

	@Test
	public void openurlViewsTheUrl() {
		assertTrue(app.call("ToolsPlugin", "openurl", "[\"http://localhost/\"]").contains(" S01 ToolsPlugin1 "));
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/", intent.getDataString());
	}

	@Test
	public void closeMovesTheTaskToTheBack() {
		// close needs no arguments; its effect is checked only through the task state.
		app.call("ToolsPlugin", "close", "[]");
		assertTrue(shadowOf(app.activity).isTaskMovedToBack());
	}

	@Test
	public void sendSharesSubjectAndBodyOrAnswersJsonException() {
		assertTrue(app.call("ToolsPlugin", "send", "[\"s\",\"b\"]").endsWith(" S01 ToolsPlugin1 sOK"));
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals("s", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("b", intent.getStringExtra(Intent.EXTRA_TEXT));

		// Send with only one argument answers F08, and no new intent is started. The earlier
		// intent was already taken by the first getNextStartedActivity call, so the next call
		// returns null.
		assertTrue(app.call("ToolsPlugin", "send", "[\"s\"]").contains(" F08 ToolsPlugin2 "));
		assertEquals(null, shadowOf(app.activity).getNextStartedActivity());
	}
}
