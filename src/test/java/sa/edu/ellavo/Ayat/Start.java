package sa.edu.ellavo.Ayat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.WindowManager.LayoutParams;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: launches the app's launcher activity under Robolectric, which stands in for the device, and plays the
 * page's part. {@code mvn test -Dtest=Start -Dcalls=FILE [-Dstorage=DIR]} sends each line of FILE,
 * {@code Service action [JSON args]}, through Cordova's bridge as cordova.js does (prompt mode) and prints what comes
 * back, then the intents the app started and the window's flags. DIR (default target/storage) is the mounted external
 * storage. As a rule, it starts the app on a new empty storage folder for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends ExternalResource {
	public static final String PAGE = "file:///android_asset/www/index.html";

	public ActivityController<? extends Activity> controller;
	public Activity activity;
	public File storage;
	private WebView view;
	private String secret;
	private int callbacks;

	@Test
	public void run() throws Exception {
		start(new File(System.getProperty("storage", "target/storage")).getAbsoluteFile());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			String[] call = line.trim().split("\\s+", 3);
			if (call.length > 1)
				System.out.println(line + "\n  -> " + call(call[0], call[1], call.length > 2 ? call[2] : "[]"));
		}
		LinkedList<Intent> started = new LinkedList<>();
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
			started.addFirst(i);
		for (Intent i : started)
			System.out.println("started " + i.getAction() + " " + i.getType() + " " + i.getDataString() + " " + i.getExtras());
		int flags = activity.getWindow().getAttributes().flags;
		System.out.println("keep-screen-on: " + ((flags & LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
				+ ", fullscreen: " + ((flags & LayoutParams.FLAG_FULLSCREEN) != 0));
	}

	@Override
	protected void before() throws Exception {
		start(Files.createTempDirectory("storage").toFile());
	}

	@Override
	protected void after() {
		controller.pause().stop().destroy();
	}

	public void start(File storage) throws Exception {
		this.storage = storage;
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup();
		activity = controller.get();
		view = activity.findViewById(100);
		secret = prompt(PAGE, "", "gap_init:0");
	}

	/** Sends one call through the bridge; answers the encoded callback, e.g. {@code 61 S01 DBPlugin2 {...}}. */
	public String call(String service, String action, String args) {
		return prompt(PAGE, args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + service + ++callbacks + "\"]");
	}

	private String prompt(String origin, String message, String defaultValue) {
		final String[] answer = new String[1];
		JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
		shadowOf(view).getWebChromeClient().onJsPrompt(view, origin, message, defaultValue, result);
		return answer[0];
	}
}
