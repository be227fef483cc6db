package com.instacart.library.truetime;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

import rx.Observable;

/**
 * Stand-in for TrueTime's Rx builder (not served), with the members the app calls: the
 * connection timeout, the retry count and initializeRx(host), which does a real SNTP query
 * (RFC 4330) on port 123.
 */
public class TrueTimeRx {
    private static final TrueTimeRx INSTANCE = new TrueTimeRx();
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    private int timeoutMillis = 30000;
    private int retries = 1;

    public static TrueTimeRx build() {
        return INSTANCE;
    }

    public TrueTimeRx withSharedPreferencesCache(Context context) {
        // The context is ignored and nothing is cached, unlike TrueTime, which keeps the SNTP
        // result in SharedPreferences.
        return this;
    }

    public TrueTimeRx withConnectionTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public TrueTimeRx withRetryCount(int retries) {
        this.retries = retries;
        return this;
    }

    public Observable<Date> initializeRx(String host) {
        return Observable.fromCallable(() -> query(host)).retry(Math.max(0, retries - 1));
    }

    private Date query(String host) throws IOException {
        byte[] buffer = new byte[48];
        buffer[0] = 0x1B; // version 3, client mode
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMillis);
            InetAddress address = InetAddress.getByName(host);
            long sent = System.currentTimeMillis();
            socket.send(new DatagramPacket(buffer, buffer.length, address, 123));
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            long received = System.currentTimeMillis();
            long serverReceive = timestamp(buffer, 32);
            long serverTransmit = timestamp(buffer, 40);
            long offset = ((serverReceive - sent) + (serverTransmit - received)) / 2;
            TrueTime.offsetMillis = offset;
            return new Date(received + offset);
        }
    }

    private static long timestamp(byte[] buffer, int at) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[at + i] & 0xFF);
            fraction = (fraction << 8) | (buffer[at + 4 + i] & 0xFF);
        }
        return (seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000 + fraction * 1000 / 0x100000000L;
    }
}
