// Stand-in for the Xiaomi push SDK's receiver base, which the app subclasses and declares in its
// manifest. onReceive hands a command result (extra EXTRA_COMMAND) to the subclass: "register" to
// onReceiveRegisterResult, any other command to onCommandResult. A pushed message (extra
// EXTRA_MESSAGE) goes to onNotificationMessageArrived under ACTION_MESSAGE_ARRIVED, otherwise to
// onNotificationMessageClicked when EXTRA_CLICKED is set, else to onReceivePassThroughMessage.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String EXTRA_COMMAND = "command_message";
    public static final String EXTRA_MESSAGE = "push_message";
    public static final String EXTRA_CLICKED = "clicked";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object extra = intent.getSerializableExtra(EXTRA_COMMAND);
        if (extra instanceof MiPushCommandMessage) {
            MiPushCommandMessage message = (MiPushCommandMessage) extra;
            if ("register".equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            } else {
                onCommandResult(context, message);
            }
        }
        Object pushed = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (pushed instanceof MiPushMessage) {
            MiPushMessage message = (MiPushMessage) pushed;
            if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
                onNotificationMessageArrived(context, message);
            } else if (intent.getBooleanExtra(EXTRA_CLICKED, false)) {
                onNotificationMessageClicked(context, message);
            } else {
                onReceivePassThroughMessage(context, message);
            }
        }
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {}

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {}

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {}

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {}

    public void onCommandResult(Context context, MiPushCommandMessage message) {}
}
