// Stand-in for the game's native library: takes InAppActivity's four native callbacks and prints each.
package com.cyneza.at3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(InAppActivity.class)
public class ShadowInAppActivity extends ShadowActivity {
	public static String last;

	static void report(String call, String args)
	{
		last = call + "(" + args + ")";
		System.out.println(last);
	}

	@Implementation
	public void InAppSuccessFullVer(String signature, String originalJson, String deveJson) { report("InAppSuccessFullVer", signature + ", " + originalJson + ", " + deveJson); }

	@Implementation
	public void InAppFailFullVer(int Fail_type) { report("InAppFailFullVer", "" + Fail_type); }

	@Implementation
	public void InAppSuccessCash(String signature, String originalJson, String deveJson) { report("InAppSuccessCash", signature + ", " + originalJson + ", " + deveJson); }

	@Implementation
	public void InAppFailCash(int Fail_type) { report("InAppFailCash", "" + Fail_type); }
}
