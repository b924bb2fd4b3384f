// Stand-in for the share/SMS SDK's MobSDK (a remote service, not rebuilt here): the user's privacy
// policy answer is taken locally and reported complete.
package com.mob;

public class MobSDK {

	public static void submitPolicyGrantResult(boolean granted, OperationCallback<Void> callback) {
		if (callback != null) {
			callback.onComplete(null);
		}
	}
}
