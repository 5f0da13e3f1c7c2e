/*
 * Static helpers for screen transitions, toasts, relative time text, status bar color and loading
 * images into Fresco views.
 */
package com.caldevik.common.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.caldevik.guokereader.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UIUtils {

    public static void startIntentWithAnimation(Intent intent,Activity activity){
        activity.startActivity(intent);
        // Called right after startActivity so the open animations apply to this transition.
        activity.overridePendingTransition(R.anim.anim_view_open_in, R.anim.anim_view_open_out);
    }

    public static void finishWithAnimation(Activity activity){
        // Does not finish the activity; it only sets the back animations for the current
        // transition.
        activity.overridePendingTransition(R.anim.anim_view_back_in, R.anim.anim_view_back_out);
    }

    public static void showMessage(Context context,String message){
        Toast.makeText(context,message, Toast.LENGTH_SHORT).show();
    }
    public static void showMessage(Context context,int id){
        showMessage(context,context.getResources().getString(id));
    }
    public static String twoDateDistance(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return "";
        }
        // Example: 90,000 ms is not under 60,000 but is under 3,600,000, so 90000/1000/60 gives 1
        // minute. An end before the start gives a negative difference and takes the first branch.
        // The four-week bound uses a long literal because 2,419,200,000 ms exceeds int range.
        long timeLong = endDate.getTime() - startDate.getTime();
        if (timeLong < 60 * 1000) {// 1)若相差小于1分钟，则显示“刚刚”；
            return "刚刚";
        } else if (timeLong < 60 * 60 * 1000) {// 2)若相差在1小时之内，则显示“*分钟前”
            timeLong = timeLong / 1000 / 60;
            return timeLong + "分钟前";
        } else if (timeLong < 60 * 60 * 24 * 1000) {
            // 3)若在同一天之内，则显示“*小时前”
            timeLong = timeLong / 60 / 60 / 1000;
            return timeLong + "小时前";
        } else if (timeLong < 60 * 60 * 24 * 7 * 1000) {
            // 4)若在一个星期内，则显示“*天前”
            timeLong = timeLong / 1000 / 60 / 60 / 24;
            return timeLong + "天前";
        } else if (timeLong < 60L * 60 * 24 * 7 * 4 * 1000) {
            // 5)若在四周之内，则显示“*周前”
            timeLong = timeLong / 1000 / 60 / 60 / 24 / 7;
            return timeLong + "周前";
        } else {
            // 6) 如果超过四周，则直接显示当时时间：“2013-10-10 19:50”；
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Formatted in the device's default time zone.
            return sdf.format(startDate);
        }
    }
    public static void setStatusBarColor(Activity activity,int color) {
        // No-op before Lollipop; color is a resource id and is resolved here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(color));
        }
    }
    public static void loadImage(SimpleDraweeView view,String url){
        view.setImageURI( Uri.parse(url));
    }
    public static void loadImage(SimpleDraweeView view,int id){
        view.setImageURI(Uri.parse("res:///"+""+id));
    }
    public static void loadImage(SimpleDraweeView view,String url,int width,int height){
        // Resize options let Fresco decode the image down to about width by height.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(width, height))
                .build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .build();
        view.setController(controller);
    }


}
