/*
 * Drives the CRASHLYTICS channel through the inherited call and checks, in order, the lines the
 * FirebaseCrashlytics class logged under its tag, so each assertion pins both which Crashlytics
 * methods the bridge called and their order.
 */
package com.calsatix.crashlyticsinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsatix.App;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsInterfaceBridgeTest extends App {

    /** What the crash reporter stand-in received, read back from its log. */
    private static List<String> reported() {
        return ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void userIdentifierReachesTheCrashReporter() {
        assertEquals("User Identifier set", call(CRASHLYTICS, "setUserIdentifier", map("identifier", "user-42")).value);
        assertEquals(List.of("userId=user-42"), reported());
    }

    @Test
    public void customKeysAreSetByTheirRuntimeTypeAndUnsupportedOnesSkipped() {
        // A LinkedHashMap keeps insertion order, which the expected log order in this test depends
        // on.
        Map<String, Object> keys = new LinkedHashMap<>();
        keys.put("s", "text");
        keys.put("i", 1);
        keys.put("l", 2L);
        keys.put("f", 1.5f);
        keys.put("d", 2.5);
        keys.put("b", true);
        // A list matches no setCustomKey overload, so no line is expected for it.
        keys.put("unsupported", list(1));
        assertEquals("Keys set success", call(CRASHLYTICS, "setCustomKeys", map("keys", keys)).value);
        // Each value picks the overload of its boxed type: 1 logs as int, 2L as long, 1.5f as
        // float.
        assertEquals(List.of("key s String=text", "key i int=1", "key l long=2", "key f float=1.5", "key d double=2.5", "key b boolean=true"), reported());
    }

    @Test
    public void nonFatalEventSetsItsKeysAndRecordsTheDartException() {
        Object event = map("keys", list(map("type", "int", "key", "set", "value", 3), map("type", "string", "key", "screen", "value", "home")),
                "exception", "StateError", "context", "while saving", "information", "user tapped save",
                "stackTraceElements", list(map("class", "Saver", "method", "save", "file", "saver.dart", "line", "12"),
                        map("class", "Broken", "method", "frame", "file", "x.dart")));
        assertEquals("Event uploaded successfully", call(CRASHLYTICS, "logNonFatalEvent", event).value);
        // Keys come first, then the exception name as a key, the reason as thrown plus the
        // context, the information as a log line, and last the exception; the Broken frame, which
        // has no line, is left out of the trace.
        assertEquals(List.of("key set int=3", "key screen String=home", "key exception String=StateError",
                "key reason String=thrown while saving", "log user tapped save", "exception StateError at [Saver.save(saver.dart:12)]"), reported());
    }

    @Test
    public void nonFatalEventWithoutContextClearsTheReason() {
        call(CRASHLYTICS, "logNonFatalEvent", map("keys", list(), "exception", "StateError", "stackTraceElements", list()));
        // Without context the reason key is set to an empty string, not skipped.
        assertTrue(reported().contains("key reason String="));
        assertTrue(reported().contains("exception StateError at []"));
    }
}
