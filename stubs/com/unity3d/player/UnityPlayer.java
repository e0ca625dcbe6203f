// Stand-in for the Unity engine's UnityPlayer, for building and testing outside the game.
// It only logs what the game would receive; the game's Unity supplies the real class.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("UnityPlayer", gameObject + " " + method + " " + message);
	}
}
