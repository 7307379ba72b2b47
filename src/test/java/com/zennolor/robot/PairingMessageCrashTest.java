/*
 * Checks three app pieces: the receiver that answers Bluetooth pairing requests, MessageBuilder's
 * text encoding of typed intent data, and CrashHandler's logging of uncaught exceptions.
 * pairingRequest sends an ordered pairing broadcast and idles the main looper, so receivers have
 * run before the device shadow is read. message builds a flagged intent for
 * MessageBuilder.getMessage, whose result is the flag, the value text and ACK, or null. The crash
 * test installs a recording default handler to see what CrashHandler hands on, and its finally
 * block reinstalls CrashHandler.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.zennolor.robot.debug.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Auto pairing, message builder, crash log. */
@RunWith(RobolectricTestRunner.class)
public class PairingMessageCrashTest {

    /**
     * The terminator that ends every non-null getMessage(Intent) result below.
     */
    private static final char ACK = (char) 0x13;

    private static BluetoothDevice pairingRequest(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // An ordered broadcast carrying the device extra, the form a pairing request takes here.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device), null);
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void pairingRequestIsConfirmedWithPin1234() {
        BluetoothDevice device = pairingRequest("00:11:22:33:AA:BB", "ZFZN_A1");
        // The ZFZN_A1 device is confirmed and given PIN 1234.
        assertEquals(Boolean.TRUE, shadowOf(device).getPairingConfirmation());
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());

        // Another device's request is left to the user.
        BluetoothDevice other = pairingRequest("00:11:22:33:AA:CC", "Headset");
        // A null value means the shadow saw no confirmation call and no PIN call for the headset.
        assertNull(shadowOf(other).getPairingConfirmation());
        assertNull(shadowOf(other).getPin());
    }

    private static String message(int type, Intent extras) {
        // Flag 'A' leads the message, and DATA_TYPE selects how DATA is read.
        Intent i = new Intent().putExtra("amarino.intent.extra.DATA_TYPE", type).putExtra("amarino.intent.extra.FLAG", 'A');
        return MessageBuilder.getMessage(i.putExtras(extras));
    }

    private static Intent data() {
        return new Intent();
    }

    @Test
    public void singleExtrasBuildFlaggedMessagesAndMissingOnesFallBack() {
        // Odd types carry single values, as paired here: 1 boolean, 3 byte, 5 char, 7 double, 9
        // float, 11 int, 13 long, 15 short, 17 String.
        assertEquals("A1" + ACK, message(1, data().putExtra("amarino.intent.extra.DATA", true)));
        assertEquals("A-7" + ACK, message(3, data().putExtra("amarino.intent.extra.DATA", (byte) -7)));
        assertEquals("Az" + ACK, message(5, data().putExtra("amarino.intent.extra.DATA", 'z')));
        assertEquals("A1.5" + ACK, message(7, data().putExtra("amarino.intent.extra.DATA", 1.5d)));
        assertEquals("A2.5" + ACK, message(9, data().putExtra("amarino.intent.extra.DATA", 2.5f)));
        assertEquals("A42" + ACK, message(11, data().putExtra("amarino.intent.extra.DATA", 42)));
        assertEquals("A9000000000" + ACK, message(13, data().putExtra("amarino.intent.extra.DATA", 9000000000L)));
        assertEquals("A-3" + ACK, message(15, data().putExtra("amarino.intent.extra.DATA", (short) -3)));
        assertEquals("Araw text" + ACK, message(17, data().putExtra("amarino.intent.extra.DATA", "raw text")));

        // Missing data: each type's fallback; missing arrays and unknown types give null.
        assertEquals("A0" + ACK, message(1, data()));
        assertEquals("A-1" + ACK, message(3, data()));
        assertEquals("Ax" + ACK, message(5, data()));
        assertEquals("A-1.0" + ACK, message(7, data()));
        assertEquals("A-1" + ACK, message(11, data()));
        // The String fallback comes out without the flag, as just 0 and ACK.
        assertEquals("0" + ACK, message(17, data()));
        // Types 12 and 18 take arrays, and a missing array gives null rather than an empty
        // message.
        assertNull(message(12, data()));
        assertNull(message(18, data()));
        // An unknown type gives null even when data is present.
        assertNull(message(99, data().putExtra("amarino.intent.extra.DATA", 1)));

        // Missing type gives null; missing flag is '-'.
        assertNull(MessageBuilder.getMessage(new Intent().putExtra("amarino.intent.extra.DATA", 1)));
        // Here the '-' flag and the value 5 together read -5.
        assertEquals("-5" + ACK, MessageBuilder.getMessage(new Intent()
                .putExtra("amarino.intent.extra.DATA_TYPE", 11).putExtra("amarino.intent.extra.DATA", 5)));
    }

    @Test
    public void arraysBuildDelimitedMessagesAndLineLists() {
        // Even types carry arrays, with ';' between elements and none at the end.
        assertEquals("A1;0" + ACK, message(2, data().putExtra("amarino.intent.extra.DATA", new boolean[]{true, false})));
        // Bytes print as signed values, so 0xFF becomes -1.
        assertEquals("A-1;2" + ACK, message(4, data().putExtra("amarino.intent.extra.DATA", new byte[]{(byte) 0xFF, 2})));
        assertEquals("Aa;b" + ACK, message(6, data().putExtra("amarino.intent.extra.DATA", new char[]{'a', 'b'})));
        assertEquals("A0.5;1.0" + ACK, message(8, data().putExtra("amarino.intent.extra.DATA", new double[]{0.5, 1})));
        // A one-element array has no separator.
        assertEquals("A1.5" + ACK, message(10, data().putExtra("amarino.intent.extra.DATA", new float[]{1.5f})));
        assertEquals("A1;-2;3" + ACK, message(12, data().putExtra("amarino.intent.extra.DATA", new int[]{1, -2, 3})));
        // An empty array gives just the flag and ACK.
        assertEquals("A" + ACK, message(12, data().putExtra("amarino.intent.extra.DATA", new int[0])));
        assertEquals("A7;8" + ACK, message(14, data().putExtra("amarino.intent.extra.DATA", new long[]{7, 8})));
        assertEquals("A4" + ACK, message(16, data().putExtra("amarino.intent.extra.DATA", new short[]{4})));
        assertEquals("Aon;off" + ACK, message(18, data().putExtra("amarino.intent.extra.DATA", new String[]{"on", "off"})));

        // The two-argument getMessage puts each element on its own newline-terminated line, with
        // no flag and no ACK.
        assertEquals("true\nfalse\n", MessageBuilder.getMessage(2, new boolean[]{true, false}));
        assertEquals("-1\n", MessageBuilder.getMessage(4, new byte[]{(byte) 0xFF}));
        assertEquals("a\nb\n", MessageBuilder.getMessage(6, new char[]{'a', 'b'}));
        assertEquals("0.5\n", MessageBuilder.getMessage(8, new double[]{0.5}));
        assertEquals("1.5\n", MessageBuilder.getMessage(10, new float[]{1.5f}));
        assertEquals("1\n2\n", MessageBuilder.getMessage(12, new int[]{1, 2}));
        assertEquals("7\n", MessageBuilder.getMessage(14, new long[]{7}));
        assertEquals("4\n", MessageBuilder.getMessage(16, new short[]{4}));
        assertEquals("on\noff\n", MessageBuilder.getMessage(18, new String[]{"on", "off"}));
        // An empty array, a non-array value with type 11 and an unknown type all give an empty
        // string, not null.
        assertEquals("", MessageBuilder.getMessage(12, new int[0]));
        assertEquals("", MessageBuilder.getMessage(11, 5));
        assertEquals("", MessageBuilder.getMessage(99, new int[]{1}));
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CrashHandler handler = CrashHandler.getInstance();
        // CrashHandler is already installed as the default handler when the test starts.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        final List<Throwable> handedOn = new ArrayList<>();
        // Records the throwables that CrashHandler hands on, in place of the runtime's default
        // behaviour.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            handler.init(app);
            // A second init leaves CrashHandler as the default. The single entry in handedOn below
            // shows it still passes exceptions to the recording handler rather than to itself.
            handler.init(app);
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
            File dir = new File(app.getFilesDir(), "crash");

            // The log cannot be written (a file stands where the folder goes): still handed on.
            assertTrue(dir.createNewFile());
            Throwable first = new IllegalStateException("first");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), first);
            // The log write failed, yet the exception still reached the recording handler exactly
            // once.
            assertEquals(1, handedOn.size());
            assertSame(first, handedOn.get(0));
            assertTrue(dir.delete());

            Throwable boom = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), boom);
            assertEquals(2, handedOn.size());
            assertSame(boom, handedOn.get(1));
            File[] logs = dir.listFiles();
            // Only the second exception produced a log, named crash- plus digits plus .log.
            assertEquals(1, logs.length);
            assertTrue(logs[0].getName().matches("crash-\\d+\\.log"));
            String log = new String(Files.readAllBytes(logs[0].toPath()), "utf-8");
            // The log starts with the exception's toString and includes its stack trace, which
            // names this test method.
            assertTrue(log.startsWith("java.lang.IllegalStateException: boom"));
            assertTrue(log.contains("uncaughtExceptionIsLoggedThenHandedOn"));
            // Nothing from the failed first write was left behind.
            assertFalse(log.contains("first"));
        } finally {
            // Back to the app's own set-up: CrashHandler as default, nothing before it.
            Thread.setDefaultUncaughtExceptionHandler(null);
            handler.init(app);
        }
    }
}
