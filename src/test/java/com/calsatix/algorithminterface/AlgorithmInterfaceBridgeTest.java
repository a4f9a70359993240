/*
 * Drives the algorithm method channel end to end under Robolectric. Each test connects a simulated
 * band, starts a set through the Bluetooth channel, feeds it notification packets and then reads
 * the algorithm channel's replies. Rep events are gathered by a listener registered before the set
 * starts, so the tests can count what arrives while packets are fed. The tests pin down when reps
 * are reported: per eight-packet batch in real time, and only at endSet otherwise. They also cover
 * how a set is summarised, how wrong argument types are answered, and what the calculations and
 * exercise tables return.
 */
package com.calsatix.algorithminterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;

import com.calsatix.App;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Inherits from App the helpers every test uses (listen, connect, call, notify, repPackets,
 * setInformation, map, list) and the channel names ALGORITHM and BLUETOOTH.
 */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmInterfaceBridgeTest extends App {

    /**
     * Reply values and event payloads arrive typed as Object; a value that is not a Map fails here
     * with ClassCastException, while the key and value types are not checked.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    @Test
    public void realTimeSetReportsEachRepThenEndsWithTheWholeSet() {
        // The listener is registered before the set starts, so no rep event sent while packets are
        // fed can be missed.
        List<Object> reps = listen(ALGORITHM + "repDetected", "repDetected");
        BluetoothGatt gatt = connect("7", 88);
        call(BLUETOOTH, "startSet", setInformation(true));
        // Three reps spread over 80 packets; in real-time mode each rep is announced while the set
        // runs, before endSet is called.
        notify(gatt, repPackets(3, 80));
        assertEquals(3, reps.size());
        // Each rep event carries lists for that rep alone, so averageVelocity has one entry, while
        // the endSet summary below has one peakVelocity entry per rep.
        assertEquals(1, ((List<?>) asMap(reps.get(0)).get("averageVelocity")).size());
        Map<String, Object> set = asMap(call(ALGORITHM, "endSet", map("pbFilePath", "Back Squat")).value);
        assertEquals(3, set.get("numOfRealReps"));
        assertEquals(false, set.get("hasErrorHappened"));
        assertEquals(3, ((List<?>) set.get("peakVelocity")).size());
        // Collection can still be stopped with success after endSet has summarised the set.
        assertEquals("success", call(ALGORITHM, "stopCollecting", null).kind);
    }

    @Test
    public void nonRealTimeSetIsAnalysedAtEndSet() {
        List<Object> reps = listen(ALGORITHM + "repDetected", "repDetected");
        BluetoothGatt gatt = connect("7", 88);
        call(BLUETOOTH, "startSet", setInformation(false));
        notify(gatt, repPackets(2, 53));
        // With realTime false, no rep event is sent while packets arrive; the two reps appear only
        // in the summary built at endSet.
        assertTrue(reps.isEmpty());
        Map<String, Object> set = asMap(call(ALGORITHM, "endSet", map("pbFilePath", "Back Squat")).value);
        assertEquals(2, set.get("numOfRealReps"));
        Map<String, Object> velocityProfile = asMap(asMap(set.get("performanceProfile")).get("loadVelocityProfile"));
        // The profile given at startSet (60 kg) and this set's point (100 kg) make the line.
        assertEquals(2, ((double[]) velocityProfile.get("loadsKg")).length);
        // Velocity must fall as load rises, and the estimated one-rep max must exceed the 100 kg
        // lifted in this set.
        assertTrue((double) velocityProfile.get("slopeAverage") < 0);
        assertTrue((double) velocityProfile.get("oneRMKg") > 100);
    }

    @Test
    public void exactlyEightPacketsMakeARealTimeBatch() {
        List<Object> reps = listen(ALGORITHM + "repDetected", "repDetected");
        BluetoothGatt gatt = connect("7", 88);
        call(BLUETOOTH, "startSet", setInformation(true));
        List<byte[]> packets = repPackets(1, 32);
        // The rep ends in packet 25, inside the fourth batch.
        notify(gatt, packets.subList(0, 31));
        // Packets are taken in batches of eight: 1–8, 9–16, 17–24 and 25–32. After 31 packets the
        // fourth batch holds only seven, so it is not analysed yet. Packet 32 completes it and the
        // rep is reported.
        assertTrue(reps.isEmpty());
        notify(gatt, packets.subList(31, 32));
        assertEquals(1, reps.size());
    }

    @Test
    public void aPartialBatchIsDroppedWhenCollectionStops() {
        List<Object> reps = listen(ALGORITHM + "repDetected", "repDetected");
        BluetoothGatt gatt = connect("7", 88);
        call(BLUETOOTH, "startSet", setInformation(true));
        List<byte[]> packets = repPackets(1, 32);
        // 28 packets fill three batches (24 packets) and leave four waiting in an incomplete
        // fourth batch, including packet 25 where the rep ends.
        notify(gatt, packets.subList(0, 28));
        call(ALGORITHM, "stopCollecting", null);
        // A packet arriving after stopCollecting must not be collected.
        notify(gatt, packets.subList(28, 29));
        call(BLUETOOTH, "startSet", setInformation(true));
        // The new set sends eight rep-free packets. If the four leftover packets had been kept,
        // the first four of these would complete the old batch and report the rep from packet 25.
        // The empty list shows they were discarded.
        notify(gatt, repPackets(0, 8));
        assertTrue(reps.isEmpty());
    }

    @Test
    public void endSetWithoutBandDataEndsASetWithoutReps() {
        // No band is connected here and no set was started before endSet.
        Reply reply = call(ALGORITHM, "endSet", map("pbFilePath", "Back Squat"));
        // The reply's message serves as the failure text if the call did not succeed.
        assertEquals(reply.message, "success", reply.kind);
        // A set with no data is still answered with success, with the rep count given as -1 rather
        // than 0.
        assertEquals(-1, asMap(reply.value).get("numOfRealReps"));
    }

    @Test
    public void handlersThatCatchReportAWrongArgumentTypeAsAnError() {
        // Each call passes an Integer where the other tests pass a Double (loadKg, oneRmKg) or a
        // String (testType). Two handlers answer with their own name as the error code;
        // getRecommendation answers with the generic ALGORITHM_INTERFACE_ERROR.
        assertEquals("handleManualEntryUpdate", call(ALGORITHM, "manualEntryUpdate", map("pbFilePath", "weight", "loadKg", 100, "userReportedNumberOfReps", 2)).code);
        assertEquals("ALGORITHM_INTERFACE_ERROR", call(ALGORITHM, "getRecommendation", map("trainingGoal", "power", "skillLevel", 1, "oneRmKg", 120)).code);
        assertEquals("handleRunTest", call(ALGORITHM, "runTest", map("testType", 5)).code);
    }

    @Test
    public void afterASetTheRecommendationsAndTheManualEntryFollowItsReps() {
        BluetoothGatt gatt = connect("7", 88);
        call(BLUETOOTH, "startSet", setInformation(true));
        // The three-rep real-time set gives the post-set calls below a finished set to work from.
        notify(gatt, repPackets(3, 80));
        call(ALGORITHM, "endSet", map("pbFilePath", "Back Squat"));
        // The call takes no arguments, so its answer comes from the set that endSet just closed.
        Map<String, Object> postSet = asMap(call(ALGORITHM, "getPostSetRecommendations", null).value);
        assertEquals(true, postSet.get("isRecommendable"));
        Map<String, Object> strength = asMap(call(ALGORITHM, "getRecommendation", map("pushCoreName", "Back Squat", "trainingGoal", "strength", "skillLevel", 2, "oneRmKg", 120.0)).value);
        assertEquals(5.0, strength.get("repMaxRange"));
        // The manual entry corrects the set to the user's two reps, and the per-rep averageForce
        // list is rebuilt to match with two entries.
        Map<String, Object> corrected = asMap(call(ALGORITHM, "manualEntryUpdate", map("pbFilePath", "weight", "loadKg", 110.0, "userReportedNumberOfReps", 2)).value);
        assertEquals(2, corrected.get("numOfRealReps"));
        assertEquals(2, ((List<?>) corrected.get("averageForce")).size());
    }

    @Test
    public void calculationsAnswerFromTheirArguments() {
        assertEquals(143.0, (double) call(ALGORITHM, "predictOneRm", map("loadKgs", list(60.0, 80.0, 100.0), "velocities", list(1.0, 0.8, 0.6),
                "gender", "female", "mass", 70.0, "exerciseId", "Back Squat")).value, 1e-6);
        // 30 is the drop from the fastest value, 1.0, to the last value, 0.7, as a percentage of
        // 1.0.
        assertEquals(30.0, (double) call(ALGORITHM, "getVelocityLossPercent", list(0.8, 1.0, 0.9, 0.7)).value, 1e-6);
        // With the target range 0.6 to 1.0, only 0.7 and 0.9 of the four velocities fall inside,
        // giving 2 / 4 = 0.5.
        assertEquals(0.5, call(ALGORITHM, "getOnTargetPercentage", map("inRepVelocities", list(0.5, 0.7, 0.9, 1.1), "upperTargetRange", 1.0, "lowerTargetRange", 0.6)).value);
        // The Front Squat one-rep max comes out at 119, which is 0.85 of the parent's 140.
        assertEquals(119.0, (double) call(ALGORITHM, "getDerivativeOneRm", map("exerciseName", "Front Squat", "parentExerciseName", "Back Squat", "parentOneRm", 140.0)).value, 1e-6);
        assertEquals(List.of(3.0, 5.0, 105.0), call(ALGORITHM, "getRoutine", map("bodyMassKg", 0.0, "gender", "female", "oneRmEstimate", 120.0, "pushCoreName", "Back Squat", "isImperial", true)).value);
        assertEquals(5.0 / 3, (double) call(ALGORITHM, "runTest", map("testType", "x", "timeStamp", "2,4,6", "userEmail", "yaw", "exerciseId", "1,5,9")).value, 1e-6);
    }

    @Test
    public void exerciseTablesAnswer() {
        assertEquals("Back Squat", call(ALGORITHM, "getDerivativeExerciseParent", "Front Squat").value);
        assertEquals(List.of("strength", "hypertrophy"), call(ALGORITHM, "getSupportedGoalsForExercise", "Front Squat").value);
        // The comparison is order-sensitive, so the four power exercises must come back in exactly
        // this order.
        assertEquals(List.of("Back Squat", "Bench Press", "Deadlift", "Jump Squat"), call(ALGORITHM, "getExercises", map("trainingGoalType", "power", "testType", "30")).value);
        assertTrue(((List<?>) call(ALGORITHM, "getRealTimeExerciseList", null).value).contains("Deadlift"));
        assertEquals(List.of("Jump Squat", "Push Up"), call(ALGORITHM, "getFreeMovementExerciseList", null).value);
        assertTrue(((List<?>) call(ALGORITHM, "getTrackableExerciseList", null).value).contains("Romanian Deadlift"));
    }

    @Test
    public void bandAndDeviceChecksAnswer() {
        assertEquals("success", call(ALGORITHM, "getPushCoreVersion", null).kind);
        // The two calls differ only in their arguments: the full set of four answers true, and an
        // empty timestamp without email or pbFilePath answers false.
        assertEquals(true, call(ALGORITHM, "getIsDeviceOrientationCorrect", map("timestamp", "upright", "exerciseId", "left", "email", "30", "pbFilePath", "x")).value);
        assertEquals(false, call(ALGORITHM, "getIsDeviceOrientationCorrect", map("timestamp", "", "exerciseId", "left")).value);
        // A band file path that does not exist is answered as an unhealthy band, not as an error.
        assertEquals(false, call(ALGORITHM, "isPUSHBandHealthy", "/no/such/band.pc").value);
    }
}
