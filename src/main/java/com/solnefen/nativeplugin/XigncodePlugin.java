/*
 * Connects a Unity game to the XigncodeClient library through one lazily created instance, which
 * CreateInstance builds and initializes with the current Unity activity and itself as callback.
 * Later calls pass user info, cookie requests, focus changes and cleanup on to the client.
 * Detections go back to Unity as messages.
 */
package com.solnefen.nativeplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

public class XigncodePlugin implements XigncodeClientSystem.Callback
{
	public static XigncodePlugin CreateInstance()
	{
		if (_instance == null)
		{
			_instance = new XigncodePlugin();
			// Init runs only once, when the instance is first created.
			_instance.Init();
		}

		return _instance;
	}

	public void Init()
	{
		String line = "XIGNCODE3 Init fail";
		int result = XigncodeClient.getInstance().initialize(UnityPlayer.currentActivity, "YOUR_XIGNCODE_LICENSE", "", this);
		// A nonzero initialize result is reported the same way as a detection, with a fixed
		// message.
		if (result != 0)
			OnHackDetected(result, line);
	}

	public void XCUserInfo(String userId)
	{
		Log.d("XigncodePlugin", "[XCUserInfo] " + userId);
		XigncodeClient.getInstance().setUserInfo(userId);
	}

	public String XCGetCookie(String seed)
	{
		Log.d("XigncodePlugin", "[XCGetCookie] seed : " + seed);
		String cookie = XigncodeClient.getInstance().getCookie2(seed);
		Log.d("XigncodePlugin", "[XCGetCookie] cookie : " + cookie);
		return cookie;
	}

	public void CleanUp()
	{
		XigncodeClient.getInstance().cleanup();
	}

	public void OnApplicationFocus(boolean hasFocus)
	{
		if (hasFocus)
		{
			XigncodeClient.getInstance().onResume();
		}
		else
		{
			XigncodeClient.getInstance().onPause();
		}
	}

	public int SendPacket(byte[] data)
	{
		return 0;
	}

	public void OnHackDetected(int hackType, String detectInfo)
	{
		Log.d("XigncodePlugin", "[OnHackDetected] " + hackType + "/" + detectInfo);
		// The code is sent as eight zero-padded lowercase hex digits; for example, 255 becomes
		// 000000ff.
		UnityPlayer.UnitySendMessage("Director_Object", "OnHackDetected", String.format("%08x", hackType));
	}

	public void OnLog(String msg)
	{
		Log.d("XigncodePlugin", msg);
	}

	private static XigncodePlugin _instance = null;
}
