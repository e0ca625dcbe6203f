/*
 * Wraps one Android WebView for a host reached through CWebViewPluginInterface. Init builds the
 * view and attaches it over the host activity, and the other methods drive that view. Page events
 * return through plugin.call: links with a registered scheme go out as CallFromJS instead of
 * loading, finished loads as CallOnLoaded and load errors as CallOnError. Messages from the page
 * bridge are passed on from the UI thread. Every other method uses the fields Init sets, so Init
 * must run first.
 */
package com.calranor.webview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONTokener;

public class CWebViewPlugin
{
	/**
	 * Copied from the view at each finished load, so after GoBack it stays stale until the next
	 * page finishes.
	 */
	public boolean canGoBack;

	private CWebViewPluginInterface plugin;
	private WebView webview;
	/**
	 * Scheme names without the colon, checked in insertion order; a duplicate entry adds nothing
	 * new.
	 */
	private ArrayList<String> urlSchemes = new ArrayList<String>();

	/**
	 * A null or empty jsInterfaceName makes the bridge use the host's getInterfaceName() instead.
	 */
	public void Init(final CWebViewPluginInterface plugin, boolean transparent, String jsInterfaceName)
	{
		this.plugin = plugin;
		final Activity activity = plugin.getActivity();
		webview = new WebView(activity);
		// Hidden and taking no layout space until SetVisibility(true).
		webview.setVisibility(View.GONE);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				for (String scheme : urlSchemes)
				{
					// The colon stops "app" from also matching "apps:..."; returning true keeps
					// the WebView from loading the link.
					if (url.startsWith(scheme + ":"))
					{
						plugin.call("CallFromJS", url);
						return true;
					}
				}
				// False lets the WebView load the URL itself.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				canGoBack = view.canGoBack();
				plugin.call("CallOnLoaded", url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				plugin.call("CallOnError", description);
			}
		});
		// the page calls window.<name>.call(message) from the WebView's own thread
		webview.addJavascriptInterface(new Object()
		{
			@JavascriptInterface
			public void call(final String message)
			{
				// Posts to the UI thread so the host's handler never runs on the bridge thread.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						plugin.call(message);
					}
				});
			}
		}, (jsInterfaceName == null || jsInterfaceName.isEmpty()) ? plugin.getInterfaceName() : jsInterfaceName);
		SetTransparency(transparent);
		// Full-size FrameLayout params, which SetMargins later relies on.
		activity.addContentView(webview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void SetMargins(int left, int top, int right, int bottom)
	{
		// This cast holds only for the params Init attached.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webview.getLayoutParams();
		// Pixels, e.g. (0, 100, 0, 0) leaves a 100-pixel strip above the page.
		params.setMargins(left, top, right, bottom);
		webview.setLayoutParams(params);
	}

	public void registerURLScheme(String scheme)
	{
		urlSchemes.add(scheme);
	}

	public void LoadURL(String url)
	{
		webview.loadUrl(url);
	}

	public void LoadHTML(String html, String baseUrl)
	{
		// baseUrl resolves the HTML's relative links.
		webview.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
	}

	public void SetVisibility(boolean visibility)
	{
		webview.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	public void SetTransparency(boolean transparent)
	{
		webview.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
	}

	public void EvaluateJS(String js)
	{
		// A null callback drops the script's result.
		webview.evaluateJavascript(js, null);
	}

	public void EvaluateJSWithCallback(String js, final String callback, final String scheme)
	{
		webview.evaluateJavascript(js, new ValueCallback<String>()
		{
			@Override
			public void onReceiveValue(String value)
			{
				// the result comes as JSON: a string arrives without its quotes, anything else as it is
				try
				{
					// Text that fails to parse keeps its raw form, since the exception is ignored.
					value = String.valueOf(new JSONTokener(value).nextValue());
				}
				catch (JSONException e)
				{
				}
				plugin.call(callback, scheme + value);
			}
		});
	}

	public void GoBack()
	{
		webview.goBack();
	}

	public void Destroy()
	{
		// The parent is null if the view was already detached.
		ViewGroup parent = (ViewGroup) webview.getParent();
		if (parent != null)
		{
			parent.removeView(webview);
		}
		webview.destroy();
	}
}
