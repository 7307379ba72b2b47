package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What BluetoothLeServiceNew broadcasts to the screens, and what the screens ask it to write. */
final class RobotBroadcasts {

    private RobotBroadcasts() {
    }

    /** Delivers the broadcast, then runs what the screens post within 20 ms. */
    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static Intent connectedState(boolean state) {
        return new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES")
                .putExtra("amarino.intent.extra.DEVICE_STATE", state);
    }

    static void connected(boolean state) {
        send(connectedState(state));
    }

    static void frame(String data) {
        send(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                .putExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA", data));
    }

    static void power(int percent) {
        send(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER")
                .putExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA", percent));
    }

    /** Drains the started services and returns the messages written to the robot. */
    static List<String> writes() {
        List<String> out = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if ("command.write.data".equals(next.getAction())) {
                assertEquals(BluetoothLeServiceNew.class.getName(), next.getComponent().getClassName());
                out.add(next.getStringExtra("mWriteMsg"));
            }
        }
        return out;
    }
}
