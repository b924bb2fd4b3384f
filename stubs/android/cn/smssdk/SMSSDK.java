// Stand-in for the SMS verification SDK's SMSSDK (the SMS service is not rebuilt here): a requested
// code is a random 4-digit number kept per phone number instead of being texted; it is written to the
// log and can be read with getLastCode(phone). Results reach the registered EventHandlers on the main
// thread, later, as from the real service.
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class SMSSDK {

	public static final int RESULT_COMPLETE = 1;
	public static final int RESULT_ERROR = 2;
	public static final int EVENT_GET_VERIFICATION_CODE = 1;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 2;

	private static final String TAG = "SMSSDK";
	private static final List<EventHandler> listHandlers = new ArrayList<>();
	private static final HashMap<String, String> mapCodes = new HashMap<>();
	private static final Random random = new Random();

	public static synchronized void registerEventHandler(EventHandler handler) {
		listHandlers.add(handler);
	}

	public static synchronized void unregisterAllEventHandler() {
		listHandlers.clear();
	}

	// "发送"验证码: 保存在本机并写入日志
	public static void getVerificationCode(String country, String phone) {
		String strCode = String.format(Locale.US, "%04d", random.nextInt(10000));
		synchronized (SMSSDK.class) {
			mapCodes.put(phone, strCode);
		}
		Log.i(TAG, "verification code for +" + country + " " + phone + ": " + strCode);
		postEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, true);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		String strCode;
		synchronized (SMSSDK.class) {
			strCode = mapCodes.get(phone);
		}
		if (strCode != null && strCode.equals(code)) {
			HashMap<String, Object> data = new HashMap<>();
			data.put("country", country);
			data.put("phone", phone);
			postEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
		} else {
			postEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
					new Throwable(errorJson(strCode == null ? "请先获取验证码" : "验证码错误")));
		}
	}

	// 测试/人工查看: 该手机号最近一次的验证码, 没有则为 null
	public static synchronized String getLastCode(String phone) {
		return mapCodes.get(phone);
	}

	private static String errorJson(String detail) {
		try {
			return new JSONObject().put("status", 468).put("detail", detail).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void postEvent(final int event, final int result, final Object data) {
		final List<EventHandler> listCopy;
		synchronized (SMSSDK.class) {
			listCopy = new ArrayList<>(listHandlers);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (EventHandler handler : listCopy) {
					handler.afterEvent(event, result, data);
				}
			}
		});
	}
}
