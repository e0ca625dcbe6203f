/*
 * Robolectric tests that start CWebviewActivity from a game-style Intent, take its WebView from
 * the content frame, and drive it by calling the shadow's WebViewClient, evaluated-script
 * callbacks and JavaScript bridge directly. Each message for the game is logged under the
 * UnityPlayer tag as "gameObject method message". Each start() replaces the activity and webview
 * fields, so the helpers act on the newest activity. The log keeps growing across starts within a
 * test, so sent() reads only its last entry.
 */
package com.calranor.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CWebviewActivityTest
{
	private static final String URL = "https://promo.example/page";

	private CWebviewActivity activity;
	private WebView webview;

	// the Intent the game starts the activity with: url, gameObject and the schemes it handles
	private static Intent intent()
	{
		// Every one of these schemes is expected to be taken by the activity rather than loaded.
		return new Intent(RuntimeEnvironment.getApplication(), CWebviewActivity.class)
			.putExtra("url", URL).putExtra("gameObject", "Promo")
			.putStringArrayListExtra("urlSchemes", new ArrayList<String>(Arrays.asList("exit", "file", "back", "ints", "market", "ubijs")));
	}

	private ShadowWebView start(Intent intent)
	{
		activity = Robolectric.buildActivity(CWebviewActivity.class, intent).setup().get();
		// The WebView is assumed to be the first child of the content frame.
		webview = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(webview);
	}

	private boolean link(String url)
	{
		// True means the activity took the link instead of letting the WebView load it.
		return shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, url);
	}

	private void pageFinished()
	{
		shadowOf(webview).getWebViewClient().onPageFinished(webview, URL);
	}

	private static String ubijs(char step, String json) throws Exception
	{
		return "ubijs://" + step + URLEncoder.encode(json, "utf-8");
	}

	// the last message the game received, checked to be a result for the game object, decoded
	private String sent() throws Exception
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
		String message = logs.get(logs.size() - 1).msg;
		assertTrue(message, message.startsWith("Promo CallFromJS result://"));
		return URLDecoder.decode(message.substring(message.indexOf("result://") + 9), "utf-8");
	}

	private JSONObject result() throws Exception
	{
		return new JSONObject(sent());
	}

	@Test
	public void opensPageInsideMarginsWhenTransparent()
	{
		ShadowWebView shadow = start(intent().putExtra("jsInterfaceName", "Bridge").putExtra("transparent", true)
			.putExtra("left", 1).putExtra("top", 2).putExtra("right", 3).putExtra("bottom", 4));
		assertEquals(URL, shadow.getLastLoadedUrl());
		assertEquals(View.VISIBLE, webview.getVisibility());
		assertTrue(webview.getSettings().getJavaScriptEnabled());
		assertNotNull(shadow.getJavascriptInterface("Bridge"));
		assertEquals(Color.TRANSPARENT, shadow.getBackgroundColor());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webview.getLayoutParams();
		assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
	}

	@Test
	public void opensInlineHtmlWithUrlAsBase()
	{
		ShadowWebView shadow = start(intent().putExtra("html", "<p>promo</p>"));
		// With an html extra, the URL becomes the base for the data load and is not loaded itself.
		assertNull(shadow.getLastLoadedUrl());
		assertEquals(URL, shadow.getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>promo</p>", shadow.getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void firstPageRunsDeferredScriptAndHandsBackItsResult() throws Exception
	{
		ShadowWebView shadow = start(intent().putExtra("javascript", "init();").putExtra("deferredJavascript", "target();")
			.putExtra("deferredCallback", "CallFromJS").putExtra("deferredScheme", "market://"));
		// The first finished page is expected to run the deferred script, not the plain one.
		pageFinished();
		assertEquals("target();", shadow.getLastEvaluatedJavascript());
		shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"details?id=x\"");
		assertTrue(activity.isFinishing());
		assertEquals("market://details?id=x", result().getString("urlToOpen"));
	}

	@Test
	public void laterPagesGetTheBackAndExitBar()
	{
		ShadowWebView shadow = start(intent().putExtra("javascript", "init();"));
		pageFinished();
		assertEquals("init();", shadow.getLastEvaluatedJavascript());
		pageFinished();
		assertTrue(shadow.getLastEvaluatedJavascript().contains("href='exit://'"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void loadErrorClosesWithTheError() throws Exception
	{
		ShadowWebView shadow = start(intent());
		shadow.getWebViewClient().onReceivedError(webview, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
		assertTrue(activity.isFinishing());
		assertTrue(shadow.wasDestroyCalled());
		// The error text comes back prefixed with "(webview) ".
		assertEquals("(webview) net::ERR_NAME_NOT_RESOLVED", result().getString("error"));
	}

	@Test
	public void bridgeMessagesAreHandledAsLinks() throws Exception
	{
		// With no jsInterfaceName extra, the bridge is expected under "ActivityPlugin".
		Object bridge = start(intent()).getJavascriptInterface("ActivityPlugin");
		java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class);
		call.setAccessible(true);
		call.invoke(bridge, "ints://example.org/x");
		assertEquals("https://example.org/x", shadowOf(webview).getLastLoadedUrl());
		call.invoke(bridge, "exit://");
		assertTrue(activity.isFinishing());
		assertFalse(result().getBoolean("isThereContentToDisplay"));
	}

	@Test
	public void registeredSchemesAreHandedToTheActivity() throws Exception
	{
		ShadowWebView shadow = start(intent().putExtra("transparent", true));
		assertFalse(link("https://promo.example/next"));
		assertTrue(link("ints://host/prints"));
		assertEquals("https://host/prints", shadow.getLastLoadedUrl());
		// Expected white after an ints link, even though the Intent asked for transparency.
		assertEquals(Color.WHITE, shadow.getBackgroundColor());
		assertFalse(activity.isFinishing());
		assertTrue(link("market://details?id=x"));
		assertTrue(activity.isFinishing());
		assertEquals("market://details?id=x", result().getString("urlToOpen"));
		// Both close the activity without a URL to open.
		for (String url : new String[] { "exit://", "file:///sdcard/x" })
		{
			start(intent());
			assertTrue(link(url));
			assertTrue(activity.isFinishing());
			assertFalse(result().has("urlToOpen"));
		}
	}

	@Test
	public void crossPromotionProtocol() throws Exception
	{
		String info = "{\"cpedata\":\"c\",\"isThereContentToDisplay\":true,\"promotionID\":\"p1\"}";
		ShadowWebView shadow = start(intent().putExtra("deferredJavascript", "target();"));
		link(ubijs('i', info));
		// With deferredJavascript set, display() runs with a callback instead of navigating.
		assertEquals("encodeURIComponent(display());", shadow.getLastEvaluatedJavascript());
		shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(
			"\"" + URLEncoder.encode("{\"cpedata\":\"c\",\"displaying\":false}", "utf-8") + "\"");
		assertTrue(activity.isFinishing());
		JSONObject result = result();
		assertEquals("Do not display the promotion", result.getString("error"));
		assertEquals("p1", result.getString("promotionID"));
		assertTrue(result.getBoolean("isThereContentToDisplay"));

		shadow = start(intent());
		link(ubijs('i', info));
		assertEquals("window.location = 'ubijs://d' + encodeURIComponent(display());", shadow.getLastEvaluatedJavascript());
		assertTrue(link(ubijs('d', "{\"cpedata\":\"c\",\"displaying\":true}")));
		assertFalse(activity.isFinishing());

		start(intent());
		// No content to display closes without an error.
		link(ubijs('i', "{\"cpedata\":\"c\",\"isThereContentToDisplay\":false}"));
		assertTrue(activity.isFinishing());
		assertFalse(result().has("error"));

		start(intent());
		// Info without cpedata is expected to close with an error.
		link(ubijs('i', "{\"isThereContentToDisplay\":true,\"promotionID\":\"p1\"}"));
		assertTrue(activity.isFinishing());
		assertTrue(result().has("error"));
	}

	@Test
	public void backKeyStepsBackThenCloses() throws Exception
	{
		ShadowWebView shadow = start(intent());
		shadow.pushEntryToHistory("https://promo.example/1");
		shadow.pushEntryToHistory("https://promo.example/2");
		// This load records that back history exists, so the first back press only calls goBack.
		pageFinished();
		activity.onBackPressed();
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		pageFinished();
		// After the second load no back history is left, so back closes and sends a result.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertNotNull(result());
	}

	@Test
	public void resultEmbedsCpedataAsJsonAndNeedsAGameObject() throws Exception
	{
		// Each pair is cpedata as sent, then as expected in the result: JSON is embedded as is,
		// and plain text becomes a JSON string.
		String[][] cases = { { "{\"k\":1}", "{\"k\":1}" }, { "\"quoted\"", "\"quoted\"" },
			{ "plain words here", "\"plain words here\"" } };
		for (String[] cpedata : cases)
		{
			start(intent());
			link(ubijs('i', new JSONObject().put("cpedata", cpedata[0]).put("isThereContentToDisplay", false).toString()));
			String sent = sent();
			// cpedata is expected to be the last key of the result.
			assertTrue(sent, sent.endsWith(",\"cpedata\":" + cpedata[1] + "}"));
		}
		int count = ShadowLog.getLogsForTag("UnityPlayer").size();
		// With an empty or null gameObject the activity still closes, but nothing reaches the
		// game.
		for (String gameObject : new String[] { "", null })
		{
			start(intent().putExtra("gameObject", gameObject));
			link("exit://");
			assertTrue(activity.isFinishing());
		}
		assertEquals(count, ShadowLog.getLogsForTag("UnityPlayer").size());
	}
}
