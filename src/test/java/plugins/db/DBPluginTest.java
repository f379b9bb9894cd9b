/*
 * Exercises DBPlugin's amaken, search, trans, tafsir and fav actions through the Start rule, which
 * launches the app on a fresh storage folder and sends each call through Cordova's prompt bridge.
 * Before each test, InitPlugin's check copies the bundled databases into that folder, so every
 * test reads the same data. Successful answers are parsed as the JSON object that follows the
 * status. Failures are matched against the whole answer text, which for a missing database carries
 * status F09 and the message No Database.
 */
package plugins.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sa.edu.ellavo.Ayat.Start;

@RunWith(RobolectricTestRunner.class)
public class DBPluginTest {
	@Rule
	public final Start app = new Start();

	@Before
	public void copyTheBundledData() {
		// Argument "0" is the unforced check; on an empty storage folder it still copies the
		// bundled data, as InitPluginTest shows.
		app.call("InitPlugin", "check", "[\"0\"]");
	}

	/** The rows of a DBPlugin call's answer. */
	private JSONObject rows(String action, String args) throws Exception {
		// The answer holds a length, status S01, the service name and a callback number that grows
		// with each call, so matching " S01 DBPlugin" checks success without fixing that number.
		String answer = app.call("DBPlugin", action, args);
		assertTrue(answer, answer.contains(" S01 DBPlugin"));
		// The JSON starts at the first brace, so an answer like 61 S01 DBPlugin2 {...} yields just
		// the {...} part.
		return new JSONObject(answer.substring(answer.indexOf('{')));
	}

	/**
	 * Requires the exact failure form: digits, status F09, the service and its callback number,
	 * then the string marker s and No Database.
	 */
	private void noDatabase(String action, String args) {
		String answer = app.call("DBPlugin", action, args);
		assertTrue(answer, answer.matches("\\d+ F09 DBPlugin\\d+ sNo Database"));
	}

	@Test
	public void amakenAnswersThePositionsOfAPageInEachScript() throws Exception {
		// Keys have the form sura_ayah, so the same ayah 1_1 gets a different position value in
		// each script's table.
		assertEquals("70_100", rows("amaken", "[\"hafs\",1]").getString("1_1"));
		assertEquals("75_110", rows("amaken", "[\"tajweed\",1]").getString("1_1"));
		assertEquals(7, rows("amaken", "[\"warsh\",1]").length());
		// A page with no rows gives an empty object, not a No Database failure.
		assertEquals(0, rows("amaken", "[\"hafs\",2]").length());
	}

	@Test
	public void searchFindsWordsWithOrWithoutDiacriticsAndByIdCondition() throws Exception {
		// The third argument "1" answers the text with diacritics and "0" answers it without, and
		// the plain query matches in both cases.
		JSONObject text = rows("search", "[\"query\",\"الحمد\",\"1\"]");
		assertEquals(1, text.length());
		assertEquals("الْحَمْدُ لِلَّهِ رَبِّ الْعَالَمِينَ", text.getString("1_2"));
		assertEquals("الحمد لله رب العالمين", rows("search", "[\"query\",\"الحمد\",\"0\"]").getString("1_2"));
		// Type other takes the second argument as a condition on the id, so between 1 and 3 gives
		// three ayat, keyed 1_1 to 1_3.
		JSONObject ids = rows("search", "[\"other\",\"between 1 and 3\",\"0\"]");
		assertEquals(3, ids.length());
		assertEquals("الرحمن الرحيم", ids.getString("1_3"));
	}

	@Test
	public void transAnswersATranslationOrTheAyatFromToExclusive() throws Exception {
		// The range includes the start and excludes the end, so 1 to 4 gives ayat 1, 2 and 3, and
		// 4 to 5 gives only ayah 4.
		assertEquals(3, rows("trans", "[\"en_sahih\",1,4]").length());
		assertEquals("Owner of the day of reckoning.", rows("trans", "[\"en_sahih\",4,5]").getString("1_4"));
		assertEquals(2, rows("trans", "[\"ar_muyassar\",6,8]").length());
		// The name ayat reads the ayah text itself instead of a translation.
		assertEquals("مَالِكِ يَوْمِ الدِّينِ", rows("trans", "[\"ayat\",4,5]").getString("1_4"));
	}

	@Test
	public void tafsirJoinsTheAyahWithItsTafsir() throws Exception {
		// These tafsir databases are built by the test under Ayat/tafasir, each holding a table
		// named after its file and keyed by ayah id.
		File dir = new File(app.storage, "Ayat/tafasir");
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "plain.ayt"), null);
		db.execSQL("create table plain(id integer primary key, text text)");
		db.execSQL("insert into plain values(?, ?)", new Object[] {4, "the day every deed is weighed"});
		db.close();
		db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "tafheem.ayt"), null);
		db.execSQL("create table tafheem(id integer primary key, translation text, tafsir text)");
		db.execSQL("insert into tafheem values(?, ?, ?)", new Object[] {4, "Owner of that day", "a note on the day"});
		db.close();

		// The columns after id are appended to the ayah text with ||| between them, so a table
		// with two text columns adds both, in column order.
		assertEquals("مَالِكِ يَوْمِ الدِّينِ|||the day every deed is weighed",
				rows("tafsir", "[\"plain\",4]").getString("tafsir"));
		assertEquals("مَالِكِ يَوْمِ الدِّينِ|||Owner of that day|||a note on the day",
				rows("tafsir", "[\"tafheem\",4]").getString("tafsir"));
	}

	@Test
	public void favCopiesTheBundledFavouritesOnFirstUse() throws Exception {
		// fav takes the same start-inclusive, end-exclusive range as trans, so 1 to 3 gives two
		// rows.
		JSONObject fav = rows("fav", "[\"fav\",1,3]");
		assertEquals(2, fav.length());
		assertEquals("Asking for help", fav.getString("1_5"));
		// The first fav call leaves its copy at Ayat/data/fav.ayt.
		assertTrue(new File(app.storage, "Ayat/data/fav.ayt").isFile());
		assertEquals(3, rows("fav", "[\"fav\",1,4]").length());
	}

	@Test
	public void missingDatabasesAndPathNamesAnswerNoDatabase() {
		// Names that contain ../ are refused in the same way as names of files that do not exist.
		noDatabase("amaken", "[\"../../hafs\",1]");
		noDatabase("trans", "[\"nosuch\",1,4]");
		noDatabase("trans", "[\"../data/ayat\",1,4]");
		noDatabase("tafsir", "[\"nosuch\",1]");
		noDatabase("tafsir", "[\"../data/ayat\",1]");
		// search fails once the copied text database is deleted, because the data is copied only
		// in the @Before step.
		new File(app.storage, "Ayat/data/ayat.ayt").delete();
		noDatabase("search", "[\"query\",\"الحمد\",\"1\"]");
	}
}
