/*
 * Handles setup calls from the web layer: finding a secondary storage volume, sharing text,
 * toggling the keep-screen-on and fullscreen window flags, and first-run preparation of the Ayat
 * folder tree. The check action verifies writable storage with checkMedia and treats an existing
 * Ayat/data/amaken_hafs.ayt as proof of finished setup unless forced. Otherwise it creates the
 * folders and copies bundled "resources/<name>.jet" assets into place with copyDBS and copyFile.
 * Ayat/data and Ayat/tarajem receive the databases that DBPlugin later opens. Window flag changes
 * are posted with runOnUiThread, since window changes must run on the UI thread.
 */
package plugins.init;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class InitPlugin extends CordovaPlugin {

	@Override
	@SuppressLint("NewApi")
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		if (action.equals("extP")) {
			String path = "";
			// The primary app-specific folder, used below to tell a secondary volume apart from
			// it.
			String prim = this.cordova.getActivity().getExternalFilesDir(null).getAbsolutePath();
			Integer sdk = Build.VERSION.SDK_INT;
			Log.d("THE SDK IS:", sdk.toString());
			Log.d("THE ABS PATH IS:", prim);

			// From KitKat on, getExternalFilesDirs lists one app folder per volume, and the second
			// entry is taken as the secondary volume when its path is longer than 10 characters;
			// if anything throws, path stays "".
			if(sdk>=Build.VERSION_CODES.KITKAT){
			 try {
			    File[] dirs=this.cordova.getActivity().getExternalFilesDirs(null);
			    Log.d("FLSLENS", String.valueOf(dirs.length));
			    Log.d("FLS2", dirs[1].getAbsolutePath());
			    if (dirs.length > 1  && dirs[1].getAbsolutePath() != prim && dirs[1].getAbsolutePath().length() > 10)
				path = dirs[1].getAbsolutePath();  // index 1 is the removable sd card
			    Log.d("UUUUUUU", "NO Exception");
			    Log.d("pAAAAth", "cooooode:"+path);
			 } catch (Exception e) {}
			}else{
			    Log.d("YYYYYYY", "Exceeeeption");
			 try{
			   // Before KitKat the mount table is parsed instead.
			   path = this.getExternalMounts();
			 }catch(Exception e){}
			}
			
			// The caller receives an empty string when no secondary volume was found.
			callbackContext.success(path);
		} else if (action.equals("send")) {
			try {
				this.doSendIntent(args.getString(0), args.getString(1));
				callbackContext.success();
			} catch (JSONException e) {
				callbackContext.error("JSON_ERROR");
			}
			return true;
		} else if (action.equals("keeplight")) {
			String yesno = "";
			try {
				yesno = args.getString(0);
			} catch (JSONException e) {
				callbackContext.error("JSON_ERROR");
			}
			// Copied into a final local so the Runnable can read it; any value other than "yes"
			// clears the flag.
			final String yn = yesno;
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (yn.equals("yes"))
						InitPlugin.this.cordova.getActivity().getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						InitPlugin.this.cordova.getActivity().getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
			callbackContext.success();
			return true;
		} else if (action.equals("showstatus")) {
			String yesno = "";
			try {
				yesno = args.getString(0);
			} catch (JSONException e) {
				callbackContext.error("JSON_ERROR");
			}
			final String yn = yesno;
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Inverted on purpose by the flag's meaning: "yes" shows the status bar by
					// leaving fullscreen.
					if (yn.equals("yes"))
						InitPlugin.this.cordova.getActivity().getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
					else
						InitPlugin.this.cordova.getActivity().getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
				}
			});
			callbackContext.success();
			return true;
		} else if (action.equals("showstatus")) {
			String yesno = "";
			try {
				yesno = args.getString(0);
			} catch (JSONException e) {
				callbackContext.error("JSON_ERROR");
			}
			final String yn = yesno;
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (yn.equals("yes"))
						InitPlugin.this.cordova.getActivity().getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
					else
						InitPlugin.this.cordova.getActivity().getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
				}
			});
			callbackContext.success();
			return true;
		} else if (action.equals("check")) {

			Boolean force = false;

			String path = Environment.getExternalStorageDirectory().getAbsolutePath();

			String forceArg = "";

			try {
				forceArg = args.getString(0);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			Log.d("aaaa1111", forceArg);

			// Only "1" forces a fresh copy; a missing argument leaves forceArg empty and no force.
			if (forceArg.equals("1")) {
				force = true;
				Log.d("aaaa", "FOOORCE");
			}

			

			// Passing true demands a read-write mount, since the setup writes files.
			if (!checkMedia(true)) {
					Log.d("dddddddddd", "NOOOOO_SDDDDD");
					callbackContext.error("NO_SD");
					return true;
			}

			new File(Environment.getExternalStorageDirectory(), "Ayat"+"/").mkdirs();

			File file = new File(Environment.getExternalStorageDirectory(), "Ayat"+"/data/amaken_hafs.ayt");
			// amaken_hafs.ayt serves as the marker of a finished setup; in that case the storage
			// root is returned without copying.
			if (file.exists() && !force) {
					Log.d("InitPlugin", "All Right");
					callbackContext.success(path);
					return true;
			} else {
					Log.d("InitPlugin", "File Not Found");

					new File(Environment.getExternalStorageDirectory(), "Ayat"+"/tarajem/").mkdirs();
					new File(Environment.getExternalStorageDirectory(), "Ayat"+"/data/").mkdirs();
					new File(Environment.getExternalStorageDirectory(), "Ayat"+"/audio/").mkdirs();

					new File(Environment.getExternalStorageDirectory(), "Ayat"+"/images/").mkdirs();
					new File(Environment.getExternalStorageDirectory(), "Ayat"+"/images/hafs/").mkdirs();
					new File(Environment.getExternalStorageDirectory(), "Ayat"+"/images/tajweed/").mkdirs();
					new File(Environment.getExternalStorageDirectory(), "Ayat"+"/images/warsh/").mkdirs();
					
					// .nomedia files keep media scanners from indexing the page images.
					try {
						new File(Environment.getExternalStorageDirectory(), "Ayat"+"/images/hafs/.nomedia").createNewFile();
						new File(Environment.getExternalStorageDirectory(), "Ayat"+"/images/tajweed/.nomedia").createNewFile();
						new File(Environment.getExternalStorageDirectory(), "Ayat"+"/images/warsh/.nomedia").createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

					copyFile("resources/1.png", "Ayat"+"/images/hafs/1.png");
					copyFile("resources/2.png", "Ayat"+"/images/hafs/2.png");

					// The && chain stops at the first failed copy, so later databases are skipped;
					// success requires all six.
					if (copyDBS("Ayat"+"/data", "ayat") &&
							copyDBS("Ayat"+"/data", "amaken_hafs") &&
							copyDBS("Ayat"+"/data", "amaken_tajweed") &&
							copyDBS("Ayat"+"/data", "amaken_warsh") &&
							copyDBS("Ayat"+"/tarajem", "ar_muyassar") &&
							copyDBS("Ayat"+"/tarajem", "en_sahih")) {
						Log.d("InitPlugin", "DBS Copied");
						callbackContext.success(path);
						return true;
					} else {
						Log.d("InitPlugin", "DBS Not Copied");
						callbackContext.error("DBS Not Copied");
						return true;
					}

			}
		}
		return false;
	}

	/**
	 * Copies asset resources/<type>.jet to <path>/<type>.ayt under external storage, replacing any
	 * existing file; note the argument order (folder, name) differs from DBPlugin.copyDBS.
	 */
	boolean copyDBS(String path, String type) {
			AssetManager assetManager = this.cordova.getActivity().getAssets();
			File file = new File(Environment.getExternalStorageDirectory(), path+"/"+type+".ayt");
			if (file.exists()) {
					file.delete();
			}
			try {
					file.createNewFile();
			} catch (IOException e1) {
					e1.printStackTrace();
			}
			try (InputStream in = assetManager.open("resources/"+type+".jet");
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
	 * Same copy as copyDBS, but with a full asset path and target path, for non-database files
	 * such as the page images.
	 */
	boolean copyFile(String asset, String target) {
		AssetManager assetManager = this.cordova.getActivity().getAssets();
		File file = new File(Environment.getExternalStorageDirectory(), target);
		if (file.exists()) {
				file.delete();
		}
		try {
				file.createNewFile();
		} catch (IOException e1) {
				e1.printStackTrace();
		}
		try (InputStream in = assetManager.open(asset);
				OutputStream out = new FileOutputStream(file)) {
				int size = 0;
				byte[] buffer = new byte[1024];
				while ((size = in.read(buffer)) > 0) {
						out.write(buffer, 0, size);
				}
				return true;
		} catch (IOException e) {
				Log.d("copyFile", "Error: "+e);
				return false;
		}
}


	/**
	 * A writable mount is always accepted; a read-only mount only when external is false.
	 */
	boolean checkMedia(boolean external) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) && !external)
			return true;
		return false;
}

	/**
	 * Opens the system share flow for plain text with subject and body; the receiving app is
	 * chosen by the user.
	 */
	private void doSendIntent(String subject, String body) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		cordova.getActivity().startActivityForResult(intent, 0);
	}
	
	/**
	 * Returns the third whitespace-separated field of the first "dev_mount" line in vold.fstab
	 * whose path differs from primary storage, e.g. "dev_mount sdcard2 /mnt/sdcard2 auto" gives
	 * "/mnt/sdcard2"; returns "" when the file is missing or nothing matches.
	 */
	String getExternalMounts() {

		BufferedReader reader = null;
		FileReader fstab = null;

		String mount_path = "";

		try {
			File mfstab = new File("/system/etc/vold.fstab");
			try {
				fstab = new FileReader(mfstab);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (fstab != null) {
				try {
					reader = new BufferedReader(fstab);
					String line = reader.readLine();
					while (line != null) {
						if (line.startsWith("dev_mount")) {
							String[] tokens = line.split("\\s");
							String p = tokens[2];
							if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(p)) {
								mount_path = p;
								break;
							}
						}
						line = reader.readLine();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} finally {
			try {
				if (fstab != null) {
					fstab.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		return mount_path;
	}

	public float megabytesAvailable(File f) {
		StatFs stat = new StatFs(f.getPath());
		// The cast to long before multiplying avoids int overflow; 4096-byte blocks times 262144
		// free blocks is 1073741824 bytes, or 1024.0 MB.
		return (long) stat.getBlockSize() * stat.getAvailableBlocks() / (1024f * 1024f);
	}

}
