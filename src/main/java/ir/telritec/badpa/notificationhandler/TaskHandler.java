/*
 * Turns incoming push payloads into app reactions: a status notification, a stored driver rating,
 * and local broadcasts that carry order or balance updates. The payload is either a Firebase
 * RemoteMessage or a NotificationModel that is already built. handle is the single entry point,
 * and it does nothing unless UserInstance returns a user for the context. Both sources end in run,
 * which uses ThreadWorker to skip notification ids it already holds, and otherwise records the id
 * before checkData dispatches on notif_type. Broadcasts go through LocalBroadcastManager under the
 * actions and DATA key defined in MessagingService, so only receivers registered in this app
 * process get them.
 */
package ir.telritec.badpa.notificationhandler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import ir.telritec.badpa.activity.LaunchActivity;
import ir.telritec.badpa.instance.RateInstance;
import ir.telritec.badpa.instance.ThreadWorker;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.NotificationModel;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.CustomSpan;

public class TaskHandler {
    private static final String TAG = "TaskHandler_US";
    /**
     * When both a RemoteMessage and a model are passed, only the RemoteMessage is handled; if both
     * are null, or no user is returned, the call returns without any effect.
     */
    public static void handle(RemoteMessage remoteMessage,Context context,NotificationModel notificationModel){
        if(UserInstance.getUser(context)!=null){
            if(remoteMessage!=null) task(remoteMessage,context);
            else if(notificationModel!=null) task(notificationModel,context);
        }
    }
    private static void task(RemoteMessage remoteMessage,Context context){
        if(remoteMessage.getData()!=null){
            // The data map is written out as JSON and read back with Gson, so each map key fills
            // the NotificationModel field of the same name and keys with no matching field are
            // ignored.
            String data=new Gson().toJson(remoteMessage.getData());
            if(data!=null){
                NotificationModel notificationModel=new Gson().fromJson(data,NotificationModel.class);
                run(notificationModel,context,true);
            }
        }
    }
    private static void task(NotificationModel model,Context context){
        run(model,context,false);
    }

    private static void run(NotificationModel notificationModel,Context context,boolean fcm){
        // The fcm flag only chooses the log label; both sources then go through the same duplicate
        // check and dispatch.
        if(fcm) Log.d(TAG, "run(*FCM*) returned: " + new Gson().toJson(notificationModel));
        else    Log.d(TAG, "run(*Socket*) returned: " + new Gson().toJson(notificationModel));
        if(notificationModel!=null && notificationModel.getNotif_type()!=null){
            // a notification id seen before is dropped instead of being handled twice
            if(ThreadWorker.isSaved(notificationModel.getNotification_id(),context)){
                ThreadWorker.remove(notificationModel.getNotification_id(),context);
            }else{
                // The id is recorded before dispatch, so it is stored even for a notif_type that
                // checkData does not handle.
                ThreadWorker.add(notificationModel.getNotification_id(),context);
                checkData(notificationModel,context);
            }
        }
    }
    private static void checkData(NotificationModel model,Context context){
        // A notif_type that matches none of these cases is not acted on.
        switch (model.getNotif_type()){
            case "order:status":
                // All three steps run for every order status message; getValidText may stop the
                // notification from being posted while the rating and screen updates still go
                // ahead.
                notify(model,context);
                updateRating(model,context);
                updateScreen(model.getOrder_code(),model.getStatus(),model.getDriver_name(),model.getDriver_cellphone(),model.getDriver_photo_link(),
                        String.valueOf(model.getDriver_lat()),String.valueOf(model.getDriver_lng()),model.getPlate(),context);
                break;
            case "balance:change":
            case "balance:topup":
                updateBalance(model,context);
                break;
        }
    }

    private static void updateRating(NotificationModel model, Context context) {
        // A rating of 0 counts as absent, so RateInstance is only called when the message carries
        // a nonzero rating.
        if(model.getDriver_rating()!=0){
            RateInstance.setRating(model.getOrder_code(),context,model.getDriver_rating());
        }
    }

    private static void updateBalance(NotificationModel model, Context context){
        // Balance change and top-up messages both send this same broadcast, so receivers cannot
        // tell the two apart from the intent.
        Intent intent=new Intent(MessagingService.ACTION_BALANCE);
        intent.putExtra(MessagingService.DATA,model.getNew_amount());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void updateScreen(String code,String status,String name, String number, String photo,String lat,String lng,String plate,Context context){
        Intent intent=new Intent(MessagingService.ACTION_ORDER);

        // Receivers read this array by index: code, status, name, number, photo, lat, lng, plate.
        intent.putExtra(MessagingService.DATA,new String[] {code,status,name,number,photo,lat,lng,plate});
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    private static void notify(NotificationModel model, Context context){
        SpannableString text=getValidText(model,context);
        if(text!=null){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(true)
                    .setContentText(text)
                    .setSmallIcon(AppmodeUtil.getICLauncher())
                    .setTicker(text)
                    .setVibrate(new long[]{500, 400, 300})
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setContentIntent(createPending(model,context));
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 100 means each new status notification replaces the one already shown
            // instead of adding another.
            notificationManager.notify(100, notification);
        }
    }
    private static PendingIntent createPending(NotificationModel model, Context context){

        Intent intent=new Intent(context, LaunchActivity.class);

        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
        // removes the existing task so LaunchActivity starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(MessagingService.TAG_ORDER, model.getOrder_code());

        // With the fixed request code 1 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and
        // its extras are overwritten, so tapping opens the most recent order code.
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    private static SpannableString getValidText(NotificationModel model, Context context){
        // Checking for null first is required because a switch on a null String throws
        // NullPointerException; a null status means no notification is posted.
        if(model.getStatus()==null){
            return null;
        }
        String text=null;
        // A status with no case leaves text null, so the method returns null and notify posts
        // nothing; for every case except "delivered", the wording depends on whether the app mode
        // is "gobaba".
        switch (model.getStatus()){
            case "assigned":
                if(AppmodeUtil.getAppmode().equals("gobaba")) text="گوبابا"+ " در راه رسیدن به مبدأ";
                else text="پیک"+ " در راه رسیدن به مبدأ";
                break;
            case "pickedup":
                if(AppmodeUtil.getAppmode().equals("gobaba")) text="گوبابا بسته را از مبدأ تحویل گرفته است";
                else text="پبک بسته را از مبدأ تحویل گرفته است";
                break;
            case "arrived_sender":
                if(AppmodeUtil.getAppmode().equals("gobaba")) text="گوبابا شما به مبدأ رسید";
                else text="پیک"+ " شما به مبدأ رسید";
                break;
            case "arrived_receiver":
                if(AppmodeUtil.getAppmode().equals("gobaba")) text="گوبابا شما به مقصد رسید";
                else text="پیک"+ " شما به مقصد رسید";
                break;
            case "delivered":
                text="مرسوله شما تحویل داده شد";
                break;
            case "packet_delivered":
                if(AppmodeUtil.getAppmode().equals("gobaba"))  text="مرسوله شما تحویل داده شده و گوبابا در حال بازگشت به مبدا میباشد";
                else text="مرسوله شما تحویل داده شده و پیک"+ " در حال بازگشت به مبدا میباشد";
                break;
            case "notfound":
                if(AppmodeUtil.getAppmode().equals("gobaba")) text="متاسفانه گوبابا برای شما پیدا نشد";
                else text="متاسفانه پیک"+ " برای شما پیدا نشد";
                break;
        }
        SpannableString result=null;
        if(text!=null){
            result = new SpannableString(text);
            // The span covers the whole string, from 0 to its length, so the typeface from
            // ViewUtil applies to every character.
            result.setSpan(new CustomSpan(null, ViewUtil.createTypeFace(context)), 0, text.length(), 0);
        }
        return result;
    }

}
