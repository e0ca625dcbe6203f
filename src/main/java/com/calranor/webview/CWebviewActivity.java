package com.calranor.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CWebviewActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// getActivity hands this back to the webview plugin, so it is set before Init receives the
		// interface.
		currentActivity = this;
		
		// set status bar as fullscreen
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		
		// get data from intent
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String html = intent.getStringExtra("html");
		boolean transparent = intent.getBooleanExtra("transparent", false);
		String jsInterfaceName = intent.getStringExtra("jsInterfaceName");
		int left = intent.getIntExtra("left", 0);
		int top = intent.getIntExtra("top", 0);
		int right = intent.getIntExtra("right", 0);
		int bottom = intent.getIntExtra("bottom", 0);
		ArrayList<String> urlSchemes = intent.getStringArrayListExtra("urlSchemes");
		gameobject = intent.getStringExtra("gameObject");
		javascript = intent.getStringExtra("javascript");
		deferredJavascript = intent.getStringExtra("deferredJavascript"); 
		deferredCallback = intent.getStringExtra("deferredCallback");
		deferredScheme = intent.getStringExtra("deferredScheme");
		
		// create our own implementation of the webview plugin
		webviewPlugin = new CWebViewPluginInterfaceAuto();
		// create the actual webview
		webview = new CWebViewPlugin();
		// initialize the webview
		webview.Init(webviewPlugin, transparent, jsInterfaceName);
		// set the margins
		webview.SetMargins(left, top, right, bottom);
		// register URL schemes
		for(String scheme : urlSchemes)
		{
			webview.registerURLScheme(scheme);
		}
		// Non-empty HTML wins over the URL, and the URL is then passed along with it; otherwise
		// the URL itself is loaded.
		if (html != null && !html.isEmpty())
		{
			webview.LoadHTML(html, url);
		}
		else
		{
			webview.LoadURL(url);
		}
		webview.SetVisibility(true);
	}
	
	private Activity currentActivity;
	
	/**
	 * These three are written by handleJS and read only when discardWebview builds the status
	 * JSON.
	 */
	private boolean isThereContentToDisplay;
	private String promotionID;
	private String cpeData;

	private CWebViewPlugin webview;
	private CWebViewPluginInterfaceAuto webviewPlugin;

	private String gameobject;
    private String javascript;
    private String deferredJavascript;
    private String deferredCallback;
    private String deferredScheme;

	/**
	 * Implementation of the webview plugin
	 */
	private class CWebViewPluginInterfaceAuto implements CWebViewPluginInterface 
	{
		/**
		 * Separates the first CallOnLoaded, which runs the configured scripts, from every later
		 * load, which injects the header bar.
		 */
		private boolean isFirstLoad = true;

		@Override 
		public void call(String message) 
		{
			call("CallFromJS", message);
		}

		@Override 
		public void call(String method, String message) 
		{
			// Method names other than these three are ignored.
			if(method.equals("CallOnError")) 
			{
				sendErrorToUnity("(webview) " + message);
			} 
			else if(method.equals("CallOnLoaded")) 
			{
				if(isFirstLoad) 
				{
					isFirstLoad = false;
					if (javascript != null && !javascript.isEmpty() && webview != null)
					{
						webview.EvaluateJS(javascript);
						// The deferred script runs only on the first load and only when the plain
						// javascript extra is non-empty too.
						if(deferredJavascript != null && !deferredJavascript.isEmpty())
						{
							webview.EvaluateJSWithCallback(deferredJavascript, deferredCallback, deferredScheme);
						}
					}
				} 
				else 
				{
					if (webview != null)
					{
						webview.EvaluateJS("(function(){var div = document.createElement('div');"
								+ "var spacer = document.createElement('div');"
								+ "div.setAttribute('style', 'background-color:white;border:1px solid white; width:100%; min-height:35px; height:auto; position:fixed; top:0; left:0; z-index:99999;');"
								+ "div.innerHTML  = \"<a href='back://'><img src='https://static-cdn.example/0068/btn/back.png' style='width:auto; height:31px; position:relative; left:2px; top:2px;' /></a>\";"
								+ "div.innerHTML += \"<a href='exit://'><img src='https://static-cdn.example/0068/btn/cross.png' style='width:auto; height:31px; position:absolute; right:2px; top:2px;' /></a>\";"
								+ "document.body.appendChild(div);"
								+ "spacer.setAttribute('style', 'width:100%; min-height:35px; height:35px;');"
								+ "document.body.insertBefore(spacer, document.body.firstChild);"
								+ "})()");
					}
				}
			} 
			else if(method.equals("CallFromJS")) 
			{
				jsCallback(message);
			}
		}
		
		@Override
		public Activity getActivity()
		{
			return currentActivity;
		}

		// sends a success message to U3D
		public void sendMessageToUnity(String message)
		{
			// Without a target game object the message is dropped, though the caller still goes
			// on.
			if (gameobject != null && !gameobject.isEmpty())
			{
				UnityPlayer.UnitySendMessage(gameobject, "CallFromJS", message);
			}
		}

		// sends an error message to U3D
		public void sendErrorToUnity(String message) 
		{
			// An error closes the webview and shows up in the status JSON's error field; a null
			// message leaves that field out.
			discardWebview(null, message);
		}

		@Override
		public void SetKeyboardVisible(boolean status)
		{
		}

		@Override
		public String getInterfaceName()
		{
			return "ActivityPlugin";
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// With no page history left, Back closes the whole activity instead of navigating.
		if ((webview == null) || (!webview.canGoBack))
		{
			discardWebview();
		}
		else
		{
			webview.GoBack();
		}
	}
	
	protected void discardWebview()
	{
		discardWebview(null, null);
	}
	
	protected void discardWebview(String urlToOpen)
	{
		discardWebview(urlToOpen, null);
	}
	
	/**
	 * The status is sent even when the webview is already gone. With no data gathered it is
	 * {"isThereContentToDisplay":false,"promotionID":"null","cpedata":null}, because
	 * String.valueOf turns a null ID into the text null, which is then quoted.
	 */
	protected void discardWebview(String urlToOpen, String error)
	{
		// destroy the webview
		if (webview != null)
		{
			webview.Destroy();
			// Clearing the field makes a second call skip Destroy.
			webview = null;
			currentActivity = null;
		}
		
		// build the status string to pass back to U3D
		try 
		{
			StringBuilder builder = new StringBuilder();
			builder.append("{\"isThereContentToDisplay\":").append(isThereContentToDisplay);
			builder.append(",\"promotionID\":").append(JSONObject.quote(String.valueOf(promotionID)));
			if (urlToOpen != null)
			{
				builder.append(",\"urlToOpen\":").append(JSONObject.quote(urlToOpen));
			}
			if (error != null)
			{
				builder.append(",\"error\":").append(JSONObject.quote(error));
			}
			builder.append(",\"cpedata\":").append(cpeDataAsJson()).append("}");
			if (webviewPlugin != null)
			{
				webviewPlugin.sendMessageToUnity("result://" + URLEncoder.encode(builder.toString(), "utf-8"));
			}
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		// close this activity
		finish();
	}
	
	private String cpeDataAsJson()
	{
		if (cpeData == null)
		{
			return "null";
		}
		try
		{
			// A payload that parses as JSON is embedded as it is. A plain string is re-quoted.
			// Text that is not JSON, or has more after its first value, is quoted raw, so the result is always valid JSON.
			JSONTokener tokener = new JSONTokener(cpeData);
			Object value = tokener.nextValue();
			// nextClean returns 0 only at the end of the input, so "{\"a\":1} x" stops at 'x' and
			// is quoted whole.
			if (tokener.nextClean() != 0)
			{
				return JSONObject.quote(cpeData);
			}
			if (value == null)
			{
				return "null";
			}
			if (value instanceof String)
			{
				return JSONObject.quote((String) value);
			}
			return value.toString();
		}
		catch (JSONException e)
		{
			return JSONObject.quote(cpeData);
		}
	}
	
	private void jsCallback(String message) 
	{
		String scheme = message.substring(0, message.indexOf(":"));
		if (scheme.equals("file") || scheme.equals("exit"))
		{
			discardWebview();
		}
		else if(scheme.equals("back"))
		{
			onBackPressed();
		}
		else if(scheme.equals("ints") && webview != null)
		{
			webview.LoadURL(message.replaceFirst("ints", "https"));
			webview.SetTransparency(false);
		}
		else if(scheme.equals("ubijs"))
		{
			handleJS(message);
		}
		else
		{
			// Any other scheme closes the activity and reports the full message as urlToOpen.
			discardWebview(message);
		}
	}

	// ubijs protocol
	private void handleJS(String message)
	{
		try
		{
			JSONObject object = new JSONObject(URLDecoder.decode(message.substring(9), "utf-8"));
			cpeData = object.getString("cpedata");
			char subcmd = message.charAt(8);
			switch (subcmd)
			{
			case 'i' : // i: informations received
				isThereContentToDisplay = object.getBoolean("isThereContentToDisplay");
				if (isThereContentToDisplay)
				{
					promotionID = object.getString("promotionID");
					if (deferredJavascript != null && !deferredJavascript.isEmpty() && webview != null)
					{
						// the promotion wants something executed in its context before deciding to display itself
						webview.EvaluateJSWithCallback("encodeURIComponent(display());", "CallFromJS", "ubijs://d");
					}
					else if (webview != null)
					{
						// go on as usual
						webview.EvaluateJS("window.location = 'ubijs://d' + encodeURIComponent(display());");
					}
				}
				else // no promotion to display ?
				{
					// end of story
					discardWebview();
				}
				break;
			case 'd' : // d: display info received
				// isThereContentToDisplay keeps the value from the 'i' step.
				boolean displaying = object.getBoolean("displaying");
				// A true value keeps the promotion open; false closes it with an error.
				if (!displaying && webviewPlugin != null) 
				{
					webviewPlugin.sendErrorToUnity("Do not display the promotion");
				}
				break;
			default : // should never happen unless JS changes!
				// An unknown subcommand is only logged, and the webview stays open.
				Log.i("CrossPromo", "Error: unexpected ubijs:// link received: " + message);
				break;
			}
		}
		catch (Exception e)
		{
			// Bad encoding, malformed JSON or a missing key all land here and close the activity
			// through the error path.
			if (webviewPlugin != null)
			{
				webviewPlugin.sendErrorToUnity(e.getMessage());
			}
		}
	}
}
