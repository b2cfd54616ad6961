/*
 * Handles a notification click: it cancels notification id 1 and, when SocketManager reports a
 * call in progress, opens the call screen in a new task with the stored peer id.
 */
package com.ralritor.smartschool.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralritor.smartschool.socket.SocketManager;
import com.ralritor.smartschool.ui.VoipActivity;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return ;
        }
        //取消通知
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        Log.i("TAG", "userClick:我被点击啦！！！ ");

        if(SocketManager.getSingleton().isInCall){

            // The flag is cleared before launching, so a repeated click does nothing until
            // something sets isInCall again.
            SocketManager.getSingleton().isInCall = false;

            Intent callintent = new Intent(context, VoipActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            callintent.putExtra("callUserId", SocketManager.getSingleton().callUserId);

            context.startActivity(callintent);

        }

    }
}
