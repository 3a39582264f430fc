/*
 * Receiver for Xiaomi push callbacks that logs each event and keeps the latest registration id,
 * alias, account, topic and accept-time window in instance fields. A successful register, reported
 * either by the register callback or by the command callback, forwards the registration id to the
 * push manager under the "mi" key. Message callbacks store the message's topic, or its alias when
 * the topic is empty. A failed or unmatched command falls through to a log of its failure reason.
 */
package com.zk.app.park;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.AppPushManager;

import java.util.List;

public class ZkMiMessageReceiver extends PushMessageReceiver {
    /**
     * These fields belong to this receiver instance; mRegId is the only one passed on, through
     * onPushToken.
     */
    private String mRegId;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;
    private String mTopic;

    @Override public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        AppContextUtil.log("mi-onNotificationMessageClicked", message);

        // Topic takes precedence: a message with both a topic and an alias updates only mTopic,
        // and one with neither changes nothing.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        AppContextUtil.log("mi-onNotificationMessageArrived", message);

        // Same rule as the click callback: topic first, alias only when the topic is empty.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        AppContextUtil.log("mi-onReceivePassThroughMessage", message);

        // Same topic-then-alias rule as the other message callbacks.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        AppContextUtil.log("mi-onReceiveRegisterResult", message);

        String command = message.getCommand();
        if ("register".equals(command)) {
            // Result code 0 is treated as success; any other code, or any other command, skips to
            // logging the reason.
            if (message.getResultCode() == 0L) {
                List<String> arguments = message.getCommandArguments();
                // The id is the first command argument, or null when the list is missing or empty;
                // a null id is still passed to onPushToken.
                mRegId = ((arguments != null) && (arguments.size() > 0)) ? arguments.get(0) : null;

                AppPushManager.getInstance().onPushToken("mi", mRegId);
                return;
            }
        }
        AppContextUtil.log("mi-onReceiveRegisterResult", message.getReason());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        AppContextUtil.log("mi-onCommandResult", message);

        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Arguments are read by position: for ["a","b"], cmdArg1 is "a" and cmdArg2 is "b", and
        // any missing position gives null.
        String cmdArg1 = ((arguments != null) && (arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null) && (arguments.size() > 1) ? arguments.get(1) : null);
        // Each successful branch stores its argument and returns; only register also notifies the
        // push manager.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                AppPushManager.getInstance().onPushToken("mi", mRegId);
                return;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
                return;
            }
        } else if ("unset-alias".equals(command)) {
            // The unset branches also store the returned argument, so each field holds the value
            // from the last successful set or unset.
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
                return;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
                return;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
                return;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                return;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                return;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
                return;
            }
        }
        // Reached for non-zero result codes and for commands not matched above.
        AppContextUtil.log("mi-onCommandResult", message.getReason());
    }
}
