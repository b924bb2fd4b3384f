// Stand-in for the share/sign-in SDK's PlatformActionListener: result callback of sign-in (action 8)
// and share (action 9).
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
