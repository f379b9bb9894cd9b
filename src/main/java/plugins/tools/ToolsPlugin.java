package plugins.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;

public class ToolsPlugin  extends Plugin { 

    
    
        @Override
        public PluginResult execute(String action, JSONArray args, String callbackId) {
         
        	
        	// "openurl", "close" and unknown actions fall through to the final OK result, so their
        	// failures never reach the caller.
        	if (action.equals("openurl")) {
    		
        		try {
        						 
        			String url = args.getString(0);
        			 
        			Intent intent = new Intent(Intent.ACTION_VIEW);
        			intent.setData(Uri.parse(url));
        			this.ctx.startActivity(intent);
    		 
        						 
        		} 
        		catch (ActivityNotFoundException ex) 
        		{
        			Log.d("","Error loading url "); 
        		} 
        		catch (JSONException e) {
    						 
        			e.printStackTrace();
        		}
        	}
        	
        	else if (action.equals("close")) { 
        		// Requires the context to be an Activity. moveTaskToBack(true) backgrounds the
        		// whole task rather than finishing it, so the page stays loaded.
        		Activity activity =  (Activity)this.ctx;
        		activity.moveTaskToBack(true);
        	}
        	else if (action.equals("send")) {
           
	        	String subject,txt;
	            try {
	            	// Expects the subject at index 0 and the body at 1. If either is missing,
	            	// JSON_EXCEPTION is returned before any intent is sent.
	            	subject = args.getString(0);
	            	txt = args.getString(1);
	            		            	
	                doSendIntent(subject,txt);
	                return new PluginResult(org.apache.cordova.api.PluginResult.Status.OK );
				} catch (JSONException e) {
			        return new  PluginResult(org.apache.cordova.api.PluginResult.Status.JSON_EXCEPTION);  
				}
	        }
        	 
         
            return new PluginResult(	org.apache.cordova.api.PluginResult.Status.OK ,"bbb");
        	        
        }
        
		private void doSendIntent(String subject, String text) {
		    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);    
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		    this.ctx.startActivityForResult(this, sendIntent, 0);
		}
		 
}
