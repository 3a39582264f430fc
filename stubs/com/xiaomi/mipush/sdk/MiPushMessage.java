// Stand-in for the Xiaomi push SDK's pushed message, which the push server sends and the SDK
// broadcasts to the app's PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    private final String content;
    private final String topic;
    private final String alias;

    public MiPushMessage(String content, String topic, String alias) {
        this.content = content;
        this.topic = topic;
        this.alias = alias;
    }

    /**
     * No getContent here, unlike Xiaomi's MiPushMessage; content appears only in toString.
     */
    public String getTopic() { return topic; }

    public String getAlias() { return alias; }

    @Override
    public String toString() {
        return "content=" + content + ", topic=" + topic + ", alias=" + alias;
    }
}
