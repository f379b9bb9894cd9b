/*
 * Main Cordova activity that keeps the screen on, shows a splash image while the bundled index
 * page loads, and turns off zooming in the web view.
 */
package sa.edu.ellavo.Ayat;

import android.os.Bundle;
import android.view.WindowManager;

import org.apache.cordova.DroidGap;

public class AyatActivity extends DroidGap { 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.setIntegerProperty("splashscreen", R.drawable.spl);
        // The second argument is the splash timeout in milliseconds, here 5 seconds.
        super.loadUrl("file:///android_asset/www/index.html",5000);
        // disable the built-in zoom controls
        appView.getSettings().setBuiltInZoomControls(false);
        appView.getSettings().setSupportZoom(false);
        

    }

	public void goBack()
    {
		
    }
		
}
