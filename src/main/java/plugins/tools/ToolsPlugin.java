/*
 * Handles three actions sent from the web page: opening a URL in an external viewer, sending the
 * whole task to the background, and sharing a subject and text through the system send chooser.
 * The framework entry point hands off to an overload that returns a PluginResult and sends that
 * result at once, so each call is answered before it returns. Arguments are read by position from
 * the JSON array.
 */
package plugins.tools;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;

public class ToolsPlugin  extends CordovaPlugin { 

    
    
        @Override
        public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
            // Returning true tells Cordova the action was handled, even when the sent result is
            // ERROR or JSON_EXCEPTION.
            callbackContext.sendPluginResult(execute(action, args, callbackContext.getCallbackId()));
            return true;
        }

        public PluginResult execute(String action, JSONArray args, String callbackId) {
         
        	
        	// An opened url, "close" and unknown actions fall through to the final OK result.
        	if (action.equals("openurl")) {
    		
        		try {
        						 
        			// A missing entry at index 0 throws JSONException, which is answered with
        			// JSON_EXCEPTION.
        			String url = args.getString(0);
        			 
        			Intent intent = new Intent(Intent.ACTION_VIEW);
        			intent.setData(Uri.parse(url));
        			// When no installed app can view the parsed URI, startActivity throws
        			// ActivityNotFoundException, and the call is answered with ERROR.
        			this.cordova.getActivity().startActivity(intent);
    		 
        						 
        		} 
        		catch (ActivityNotFoundException ex) 
        		{
        			Log.d("","Error loading url "); 
        			return new PluginResult(PluginResult.Status.ERROR);
        		} 
        		catch (JSONException e) {
    						 
        			e.printStackTrace();
        			return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
        		}
        	}
        	
        	else if (action.equals("close")) { 
        		// moveTaskToBack(true) backgrounds the whole task rather than finishing it, so the page stays loaded.
        		this.cordova.getActivity().moveTaskToBack(true);
        	}
        	else if (action.equals("send")) {
           
	        	String subject,txt;
	            try {
	            	subject = args.getString(0);
	            	// Both entries are required: if either is missing, no intent is sent and
	            	// JSON_EXCEPTION is returned.
	            	txt = args.getString(1);
	            		            	
	                doSendIntent(subject,txt);
	                return new PluginResult(PluginResult.Status.OK );
				} catch (JSONException e) {
			        return new  PluginResult(PluginResult.Status.JSON_EXCEPTION);  
				}
	        }
        	 
         
            // Whatever falls through here gets OK with the fixed string message.
            return new PluginResult(	PluginResult.Status.OK ,"bbb");
        	        
        }
        
		private void doSendIntent(String subject, String text) {
		    Intent sendIntent = new Intent(Intent.ACTION_SEND);    
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		    // The send intent is started through cordova with request code 0, so the result is
		    // delivered back to this plugin, while OK has already been returned.
		    this.cordova.startActivityForResult(this, sendIntent, 0);
		}
		 
}
