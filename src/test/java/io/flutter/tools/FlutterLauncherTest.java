/*
 * Drives FlutterLauncher through a scripted session and checks the log it prints. Each script line
 * names a channel or command and its arguments. The log echoes a command after >, its result after
 * =, an outgoing call after <-, a code and message after !, and an unhandled method after ?. The
 * PrintStream flushes on every write, so the whole log is in the buffer by the time it is read.
 */
package io.flutter.tools;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class FlutterLauncherTest {
    @Test
    public void aScriptedSessionRunsTheAppsChannels() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // One command per line, in order. pause and resume come last, so the resume result is the
        // last thing checked.
        String script = String.join("\n",
                "native checkRadioNfcOn",
                "native handleUserAuthenticated",
                "stid clickRemoteButton1 {\"id\": \"FFFF\"}",
                "reader D0:00:00:00:00:01 0102 000102030405060708090A0B0C0D0E0F",
                "ojmar getPIN",
                "native nothing",
                "pause",
                "resume");
        new FlutterLauncher(new PrintStream(output, true)).run(new BufferedReader(new StringReader(script)));
        String log = output.toString();
        // The command echo and its result must sit on consecutive lines.
        assertTrue(log, log.contains("> native checkRadioNfcOn\n= true"));
        assertTrue(log, log.contains("\"StidActivated\":true"));
        assertTrue(log, log.contains("<- service TaptapService started"));
        assertTrue(log, log.contains("<- app.dalvario.dev/native-service logToSentry"));
        assertTrue(log, log.contains("= There is no matching card!"));
        assertTrue(log, log.contains("= reader D0:00:00:00:00:01 in range"));
        assertTrue(log, log.contains("! NOT_LOADED Integration not loaded"));
        assertTrue(log, log.contains("? not implemented"));
        assertTrue(log, log.contains("= resumed"));
    }
}
