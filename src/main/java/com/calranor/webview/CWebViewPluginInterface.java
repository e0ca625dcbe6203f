/*
 * Host side of CWebViewPlugin: takes its messages and supplies the activity and bridge name.
 */
package com.calranor.webview;

import android.app.Activity;

public interface CWebViewPluginInterface
{
	public void call(String message);

	public void call(String method, String message);

	public Activity getActivity();

	public void SetKeyboardVisible(boolean status);

	public String getInterfaceName();
}
