/*
 * Answers Cordova calls from the web layer by reading SQLite files under the external storage
 * directory and returning rows as one JSON object, mostly keyed "sura_aya". The single execute
 * method dispatches on the action string; each branch builds a folder path, opens a database, runs
 * one query, closes the cursor and database, and reports through the callback. Names supplied by
 * the caller go through isPlainName before becoming file names and through quoteIdentifier before
 * becoming table names. The trans and tafsir branches can first copy a database into the prefixed
 * folder with copyDBS, and fav creates its database from a bundled asset with copyFavDB.
 */
package plugins.db;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBPlugin extends CordovaPlugin {

	/**
	 * Chooses between "Ayat/..." and "external_sd/Ayat/..." in every branch except fav; nothing in
	 * this class assigns it, so it stays false unless set from outside.
	 */
	public boolean hasExt = false;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
			if (action.equals("amaken")) {
				try {
					String khatt = args.getString(0);
					Integer pg = args.getInt(1);
					// isPlainName rejects names with a directory part, so "../x" or "a/b" cannot
					// reach a file outside the data folder.
					if (!isPlainName(khatt)) {
						callbackContext.error("No Database");
						return true;
					}
					
					String path = "Ayat/data";
					if (hasExt)
							path = "external_sd/"+path;

					SQLiteDatabase db = SQLiteDatabase.openDatabase (Environment.getExternalStorageDirectory().getPath()+"/"+path+"/amaken_"+khatt+".ayt", null , SQLiteDatabase.NO_LOCALIZED_COLLATORS);	
					// Rows come in descending id order and JSONObject.put overwrites, so if two
					// rows share a key the lower id wins: ids 10 and 9 both for 2_5 leave the x_y
					// of id 9.
					Cursor c = db.rawQuery("select sura,aya,x,y from "+quoteIdentifier("amaken_"+khatt)+" where safha="+pg+" ORDER BY id DESC", new String[] {});

					JSONObject result = new JSONObject();
					while (c.moveToNext()) {
							try {
								result.put(c.getString(0) + "_" + c.getString(1), c.getString(2) + "_" + c.getString(3));
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
					c.close();
					db.close();
					callbackContext.success(result);
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error("JSON_ERROR");
					return true;
				}
			} else if (action.equals("search")) {

				String path = "Ayat/data";
				if (hasExt)
						path = "external_sd/"+path;

				// Only this branch checks that the file exists before opening it, answering "No
				// Database" instead of letting the open fail.
				File databasePath = new File(Environment.getExternalStorageDirectory(), path+"/ayat.ayt");
				if (!databasePath.exists()) {
						callbackContext.error("No Database");
						return true;
				}
				SQLiteDatabase db = SQLiteDatabase.openDatabase (Environment.getExternalStorageDirectory().getPath()+"/"+path+"/ayat.ayt", null , SQLiteDatabase.NO_LOCALIZED_COLLATORS);

				String q = "";
				String[] params = new String[] {};
				try {
					String type = args.getString(0);
					String tashkeel = args.getString(2);
					String column = "nass_safy";
					// tashkeel "1" returns the text column, anything else nass_safy; matching
					// always runs on nass_safy.
					if (tashkeel.equals("1"))
							column = "text";
					Log.d("TAAAAAASHHHHH", "TAAAASHHHH: "+tashkeel+"::"+column);
					if (type.equals("query")) {
						q = "select id,sura,aya, "+column+" from ayat where nass_safy like ? ORDER BY id asc";
						// The term is wrapped in % so it matches anywhere in the verse, and it is
						// bound as a parameter rather than spliced into the SQL.
						params = new String[] {"%"+args.getString(1)+"%"};
					} else {
						// a condition on id, e.g. "between 1 and 3": its numbers are bound as parameters
						String cond = args.getString(1);
						// Case-insensitive whitelist: only whitespace, digits, parentheses,
						// commas, comparison characters and the listed words may appear; anything
						// else fails like malformed input.
						if (!cond.matches("(?i)(\\s|\\d+|[(),=<>!]|between|and|or|not|in|id)*"))
							throw new JSONException("Not a condition on id: "+cond);
						// Every digit run becomes a placeholder and is collected in the same
						// order, so "between 1 and 3" gives "id between ? and ?" with params
						// ["1","3"].
						q = "select id,sura,aya, "+column+" from ayat where id "+cond.replaceAll("\\d+", "?")+" ORDER BY id asc";
						ArrayList<String> ids = new ArrayList<String>();
						for (Matcher m = Pattern.compile("\\d+").matcher(cond); m.find(); )
							ids.add(m.group());
						params = ids.toArray(params);
					}
				} catch (JSONException e) {
					Log.d("DB Plugin", "Query: JSON PROBLEM");
					e.printStackTrace();
					// The database was opened before argument parsing, so it must be closed on
					// this early exit.
					db.close();
					callbackContext.error("JSON_ERROR");
					return true;
				}

				Cursor c = db.rawQuery(q, params);

				JSONObject result = new JSONObject();
				while (c.moveToNext()) {
						try {
							result.put(c.getString(1) + "_" + c.getString(2), c.getString(3));
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
				c.close();
				db.close();
				callbackContext.success(result);
				return true;
			} else if (action.equals("trans")) {
				try {
					String lang = args.getString(0);
					if (!isPlainName(lang)) {
						callbackContext.error("No Database");
						return true;
					}
					String base = "Ayat/tarajem";
					// lang "ayat" reads the main verse file from the data folder; every other name
					// is looked up under tarajem, and the table is named like the file.
					if (lang.equals("ayat"))
							base = "Ayat/data";
					String path = base;
					if (hasExt)
							path = "external_sd/"+base;

					File databasePath = new File(Environment.getExternalStorageDirectory(), path+"/"+lang+".ayt");

					if (!databasePath.exists()) {
						// fall back to copying the database from the internal location
						if (!hasExt || !new File(Environment.getExternalStorageDirectory(), base+"/"+lang+".ayt").exists()) {
							callbackContext.error("No Database");
							return true;
						}
						new File(Environment.getExternalStorageDirectory(), path).mkdirs();
						if (!copyDBS(base+"/"+lang+".ayt", path+"/"+lang+".ayt")) {
								callbackContext.error("No Database");
								return true;
						}
					}

					Log.d("aaaaaa", "PAAAAATH EXIIIISTS :: "+path+" : "+lang);
					
					// The id range is half-open: fromId 1 and toId 8 return ids 1 through 7.
					long fromId = args.getLong(1);
					long toId = args.getLong(2);
					SQLiteDatabase db = null;
					try {
						db = SQLiteDatabase.openDatabase (Environment.getExternalStorageDirectory().getPath()+"/"+path+"/"+lang+".ayt", null , SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						Cursor c = db.rawQuery("select sura,aya,`text` from "+quoteIdentifier(lang)+" where id >= "+fromId+" and id < "+toId+" ORDER BY id asc", new String[] {});
						JSONObject result = new JSONObject();
						while (c.moveToNext()) {
								try {
									result.put(c.getString(0) + "_" + c.getString(1), c.getString(2));
								} catch (JSONException e) {
									e.printStackTrace();
								}
						}
						c.close();
						db.close();
						callbackContext.success(result);
						return true;
					} catch (SQLiteException e) {
						if (db != null)
							db.close();
						// SQL failures, such as a missing table, are reported as the number 2,
						// distinct from the text errors above.
						callbackContext.error(2);
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error("JSON_ERROR");
					return true;
				}
			} else if (action.equals("tafsir")) {
				try {
					String name = args.getString(0);
					if (!isPlainName(name)) {
						callbackContext.error("No Database");
						return true;
					}
					String path = "Ayat/tafasir";
					String ayatpath = "Ayat/data";
					if (hasExt) {
							path = "external_sd/"+path;
							ayatpath = "external_sd/"+ayatpath;
					}
					File databasePath = new File(Environment.getExternalStorageDirectory(), path+"/"+name+".ayt");
					if (!databasePath.exists()) {
						// Falls back to the unprefixed tafasir folder, then copies that file into
						// the prefixed one.
						databasePath = new File(Environment.getExternalStorageDirectory(), "Ayat/tafasir/"+name+".ayt");
						if (!hasExt || !databasePath.exists()) {
							callbackContext.error("No Database");
							return true;
						}
						new File(Environment.getExternalStorageDirectory(), path).mkdirs();
						if (!copyDBS("Ayat/tafasir/"+name+".ayt", path+"/"+name+".ayt")) {
								callbackContext.error("No Database");
								return true;
						}
					}
					
					Integer i = args.getInt(1);
					// The verse text always comes from ayat.ayt and is joined to the commentary
					// with "|||".
					SQLiteDatabase db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory().getPath()+"/"+ayatpath+"/ayat.ayt", null , SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					Cursor c = db.rawQuery("select `text` from ayat where id = "+i, new String[] {});
					c.moveToNext();
					String ayat = c.getString(0);
					c.close();
					db.close();

					try {
						db = SQLiteDatabase.openDatabase (Environment.getExternalStorageDirectory().getPath()+"/"+path+"/"+name+".ayt", null , SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						String s = "select text from "+quoteIdentifier(name)+" where id = "+i;
						// These two tables hold two columns, so the result has three parts:
						// "verse|||translation|||tafsir".
						if (name.equals("tafheem") || name.equals("russian"))
							s = "select translation,tafsir from "+quoteIdentifier(name)+" where id = "+i;
						c = db.rawQuery(s, new String[] {});
						c.moveToNext();
						String tafsir = ayat+"|||"+c.getString(0);
						if (name.equals("tafheem") || name.equals("russian"))
							tafsir = ayat+"|||"+c.getString(0)+"|||"+c.getString(1);
						c.close();
						db.close();
						JSONObject result = new JSONObject();
						result.put("tafsir", tafsir);
						callbackContext.success(result);
						return true;
					} catch (SQLiteException e) {
						db.close();
						callbackContext.error(2);
						return true;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error("JSON_ERROR");
					return true;
				}
			} else if (action.equals("fav")) {
				SQLiteDatabase db = null;
				try {
					// Always uses the unprefixed data folder, regardless of hasExt.
					File databasePath = new File(Environment.getExternalStorageDirectory(), "Ayat/data"+"/"+"fav"+".ayt");
					if (!databasePath.exists()) {
						copyFavDB();
					}
			
					db = SQLiteDatabase.openDatabase (Environment.getExternalStorageDirectory().getPath()+"/Ayat/data"+"/"+"fav"+".ayt", null , SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					Cursor c = db.rawQuery("select sura,aya,text from fav where id >= "+args.getLong(1)+" and id < "+args.getLong(2)+" ORDER BY id asc", new String[] {});
					JSONObject result = new JSONObject();
					while (c.moveToNext()) {
							try {
								result.put(c.getString(0) + "_" + c.getString(1), c.getString(2));
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
					c.close();
					db.close();
					callbackContext.success(result);
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					db.close();
					callbackContext.error("JSON_ERROR");
					return true;
				}
			}
			// Unrecognised actions still succeed, with the number 4.
			callbackContext.success(4);
			return true;
	}
	
	
	/**
	 * True only when the name has no directory part: "en_sahih" passes, "a/b" fails because
	 * getName gives "b".
	 */
	private static boolean isPlainName(String name) {
			return new File(name).getName().equals(name);
	}

	/**
	 * Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b" and is
	 * read as one identifier.
	 */
	private static String quoteIdentifier(String name) {
			return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Streams the bundled resources/fav.jet asset into Ayat/data/fav.ayt in 1 KB chunks and
	 * returns false on any I/O error.
	 */
	boolean copyFavDB() {
			AssetManager assetManager = this.cordova.getActivity().getAssets();
			File file = new File(Environment.getExternalStorageDirectory(), "Ayat/data/fav.ayt");
			try (InputStream in = assetManager.open("resources/fav.jet");
					OutputStream out = new FileOutputStream(file)) {
					int size = 0;
					byte[] buffer = new byte[1024];
					while ((size = in.read(buffer)) > 0) {
							out.write(buffer, 0, size);
					}
					return true;
			} catch (IOException e) {
					Log.d("copyDBS", "Error: "+e);
					return false;
			}
	}
	
	/**
	 * Copies the file at asset to sdcard, both relative to the external storage root, replacing an
	 * existing target; returns false when the source cannot be read or the target written.
	 */
	boolean copyDBS(String asset, String sdcard) {
			File sd = new File(Environment.getExternalStorageDirectory(), sdcard);
			File fdb = new File(Environment.getExternalStorageDirectory(), asset);
			if (sd.exists()) {
					sd.delete();
					try {
						sd.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			try (InputStream in = new FileInputStream(fdb);
					OutputStream out = new FileOutputStream(sd)) {
					int size = 0;
					byte[] buffer = new byte[1024];
					while ((size = in.read(buffer)) > 0) {
							out.write(buffer, 0, size);
					}
					return true;
			} catch (IOException e) {
					Log.d("copyDBS", "Error: "+e);
					return false;
			}
	}

}
