/*
 * Turns -D properties into the activity's Intent extras, then replays one finished load and at
 * most one link through the shadow WebViewClient, printing each outcome and every message logged
 * for the game.
 */
package com.calranor.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the game's part: starts the activity with an Intent made from system properties, lets the page
 * finish loading, follows the link given in "link", and prints what happened. It asserts nothing and is
 * no test; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityLaunchExample
{
	@Test
	public void launch()
	{
		ArrayList<String> urlSchemes = new ArrayList<String>();
		// Comma-separated, e.g. "exit,market" gives two schemes; an unset property splits to one
		// empty piece, which is dropped.
		for (String scheme : System.getProperty("urlSchemes", "").split(","))
		{
			if (!scheme.isEmpty())
			{
				urlSchemes.add(scheme);
			}
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CWebviewActivity.class);
		intent.putStringArrayListExtra("urlSchemes", urlSchemes);
		for (String name : new String[] { "url", "html", "gameObject", "javascript", "jsInterfaceName" })
		{
			// An unset property stores a null extra, which getStringExtra reads the same as a
			// missing one.
			intent.putExtra(name, System.getProperty(name));
		}
		CWebviewActivity activity = Robolectric.buildActivity(CWebviewActivity.class, intent).setup().get();
		// The WebView is taken as the content frame's first child, as in the tests.
		WebView webview = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView shadow = shadowOf(webview);
		System.out.println("loaded: " + shadow.getLastLoadedUrl());
		if (shadow.getLastLoadDataWithBaseURL() != null)
		{
			System.out.println("loaded HTML with base " + shadow.getLastLoadDataWithBaseURL().baseUrl);
		}
		// Reports the "url" property as finished even when html was loaded.
		shadow.getWebViewClient().onPageFinished(webview, System.getProperty("url"));
		System.out.println("evaluated: " + shadow.getLastEvaluatedJavascript());
		String link = System.getProperty("link");
		if (link != null)
		{
			// True means the activity took the link rather than the WebView.
			boolean handled = shadow.getWebViewClient().shouldOverrideUrlLoading(webview, link);
			System.out.println("link " + link + (handled ? " handled by the activity" : " left to the WebView"));
			System.out.println("loaded: " + shadow.getLastLoadedUrl());
		}
		System.out.println("activity " + (activity.isFinishing() ? "closed" : "open"));
		// Every message logged for the game since the activity started, not only the last one.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
		{
			System.out.println("game received: " + item.msg);
		}
	}
}
