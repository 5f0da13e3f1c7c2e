/*
 * Static helpers: debug logging gated by DEBUG, centered toasts, system UI flag toggles,
 * extracting text between two markers, dp conversion, and passing lifecycle and custom events to
 * the Umeng analytics agent, plus its update check.
 */
package com.caldevik.common.page;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.lang.reflect.Method;
import java.util.Map;

public class Util {
	/**
	 * Compile-time constant; while true, every Log call writes at debug level.
	 */
	public final static boolean DEBUG = true;
	private static final String TAG = "caldevik";
	
	public static void Log(String tag, String log) {
		if (DEBUG) {
			Log.d(tag, log);
		}
	}
	public static void Log(String log) {
		// The single-tag forms log under the shared TAG.
		Log(TAG, log);
	}
	public static void debug(String param,String result){
		Log(param+" () => "+result);
	}
	public static void debug(String tag,String param,String result){
		Log(tag,param+" () => "+result);
	}

	public static void showResult(Context context, String result) {
		Toast toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showResult(Context context, int id) {
		// Unlike the String form, a null context is ignored here and the toast is short.
		if(context!=null){
			Toast toast = Toast.makeText(context, id, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();	
		}
		
	}

	public static void hideSystemUI(View view) {
		// Clears the padding that showSystemUI may have added before hiding the bars.
		view.setPadding(0, 0, 0, 0);
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	public static void showSystemUI(View view) {
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		// Pads the top by the visible frame's top and the bottom by the view bottom minus the
		// frame bottom, keeping content inside the visible area.
		Rect rect = new Rect();
		view.getWindowVisibleDisplayFrame(rect);
		view.setPadding(0, rect.top, 0, view.getBottom() - rect.bottom);
	}
	public static boolean isFlyme() {
		Method method = null;
		try {
			// The result depends on whether Build has a public hasSmartBar method; any lookup
			// failure means false.
			method = Build.class.getMethod("hasSmartBar");
		} catch (Exception e) {
		}
		return (method != null);
	}

	/**
	 * 获取字符串中间部分
	 * @param src 源字符串
	 * @param start 开始字符
	 * @param end 结束字符
	 * @return null 或获取的字符串
	 */
	public  static String getSubString(String src,String start,String end){
		if(src==null || start==null || end==null || src.length()==0 || start.length()==0|| end.length()==0){
			return null;
		}
		// Example: src "a[bc]d", start "[", end "]" gives start_id 1; end is searched from 2 and
		// found at 4, so the result is substring(2, 4), "bc". Only the first start counts.
		int start_id = src.indexOf(start);
		if(start_id>=0){
			int end_id = src.indexOf(end,start_id+start.length());
			if(end_id>=0){
				return src.substring(start_id+start.length(),end_id);
			}else{
				return null;
			}
		}else{
			return null;
		}
	}

	public static float dp2px(Context context, float value) {
	    // Example: at density 2.0, 16 dp gives 32 px.
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}
	public static final int EVENT_RESUME = 0;
	public static final int EVENT_PAUSE = 1;
	public static void activityEvent(Context context,int event){
		// Any event other than the two constants is ignored.
		switch(event){
			case EVENT_RESUME:
				MobclickAgent.onResume(context);
				break;
			case EVENT_PAUSE:
				MobclickAgent.onPause(context);
				break;
		}
	}
	public static void eventInit(Context context){
		MobclickAgent.updateOnlineConfig(context);
		MobclickAgent.setDebugMode(false);
		printDeviceId(context);


		// The update check runs on any network, not only Wi-Fi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(context);
	}
	public static void onEvent(Context context,String event){
		MobclickAgent.onEvent(context,event);
		Log("onEvent() : " + event);
	}
	public static void onEvent(Context context,String event,Map<String,String> map){
    	// A null map falls back to the plain event call.
    	if(map==null){
			onEvent(context, event);
			return;
		}
		MobclickAgent.onEvent(context,event,map);
		Log("onEvent() : " + event);
	}
	public static void printDeviceId(Context context){
	}

}
