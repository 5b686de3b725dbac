// Stand-in for HMS's RemoteMessage: the sender and the data string of one message.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String from;
    private final String data;

    public RemoteMessage(String from, String data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public String getData() {
        return data;
    }
}
