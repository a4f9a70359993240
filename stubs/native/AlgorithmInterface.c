/*
 * Stand-in for the native library AlgorithmInterface (the band maker's algorithm core, which is
 * not available here). It implements every native method of
 * com.calsatix.algorithminterface.AlgorithmInterface with its declared signature, and computes
 * its answers from the input with plain physics and small exercise tables:
 *
 * - Band samples: time in milliseconds, vertical acceleration accZ in milli-g with gravity
 *   (1000 at rest), accX/accY in milli-g. Velocity is acceleration integrated over the sample
 *   times. A rep is a concentric phase: velocity rises above REP_START_VELOCITY and ends when it
 *   falls back to (nearly) zero, with at least REP_MIN_DISPLACEMENT of travel; the time spent moving down
 *   before it is its eccentric phase. Velocity is reset to zero after each rep.
 * - Force is the set's load times (g + a); power is force times velocity; work is force times
 *   displacement.
 * - Profiles: the points of the profiles given at initialize plus this set's point, with
 *   least-squares lines; the 1RM is the load-velocity line at the minimum velocity threshold (the
 *   profile's, or DEFAULT_MIN_VELOCITY for predictOneRm).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define G 9.81
#define REP_START_VELOCITY 0.05
#define REP_END_VELOCITY 0.01
#define REP_MIN_DISPLACEMENT 0.05
#define MAX_REPS 256
#define MAX_POINTS 64
#define DEFAULT_MIN_VELOCITY 0.17

typedef struct {
    double avgVelocity, peakVelocity, duration, concentric, eccentric, peakAccel, avgAccel;
    double dispVertical, dispLateral, dispFrontal, propulsiveVelocity, sumAccel, sumForceVelocity;
    double peakPower, peakForce, sumForce;
    int samples, propulsiveSamples;
} Rep;

/* The state of the current set, from initialize to the next initialize. */
static struct {
    double loadKg, bodyMassKg, minVelocity;
    double lastTime, velocity, velocityX, velocityY, eccentricTime;
    int hasLastTime, inRep;
    Rep current;
    Rep reps[MAX_REPS];
    int numReps;
    double loads[MAX_POINTS], avgVelocities[MAX_POINTS], peakVelocities[MAX_POINTS];
    double avgPowers[MAX_POINTS], peakPowers[MAX_POINTS], avgForces[MAX_POINTS], peakForces[MAX_POINTS];
    int numPoints;
} set = {.minVelocity = DEFAULT_MIN_VELOCITY};

/* name, real time, free movement, trackable, parent, ratio to parent 1RM, goals */
typedef struct {
    const char *name;
    int realTime, freeMovement, trackable;
    const char *parent;
    double parentRatio;
    const char *goals;
} Exercise;

static const Exercise EXERCISES[] = {
    {"Back Squat", 1, 0, 1, NULL, 1.0, "strength,power,hypertrophy,endurance"},
    {"Front Squat", 1, 0, 1, "Back Squat", 0.85, "strength,hypertrophy"},
    {"Bench Press", 1, 0, 1, NULL, 1.0, "strength,power,hypertrophy,endurance"},
    {"Incline Bench Press", 1, 0, 1, "Bench Press", 0.8, "strength,hypertrophy"},
    {"Deadlift", 1, 0, 1, NULL, 1.0, "strength,power"},
    {"Romanian Deadlift", 0, 0, 1, "Deadlift", 0.7, "hypertrophy,endurance"},
    {"Jump Squat", 1, 1, 1, "Back Squat", 0.3, "power"},
    {"Push Up", 0, 1, 0, NULL, 1.0, "endurance"},
};
#define NUM_EXERCISES ((int) (sizeof(EXERCISES) / sizeof(EXERCISES[0])))

/* ---- JNI helpers ---- */

static void callDouble(JNIEnv *env, jobject obj, const char *name, double value) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "(D)V");
    if (m) (*env)->CallVoidMethod(env, obj, m, value);
}

static void callArray(JNIEnv *env, jobject obj, const char *name, const double *values, int n) {
    jdoubleArray array = (*env)->NewDoubleArray(env, n);
    (*env)->SetDoubleArrayRegion(env, array, 0, n, values);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "([D)V");
    if (m) (*env)->CallVoidMethod(env, obj, m, array);
}

static double getDouble(JNIEnv *env, jobject obj, const char *name) {
    if (obj == NULL) return 0;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()D");
    return m ? (*env)->CallDoubleMethod(env, obj, m) : 0;
}

/* Copies a double[] returned by a getter into out (at most max values); returns the count. */
static int getArray(JNIEnv *env, jobject obj, const char *name, double *out, int max) {
    if (obj == NULL) return 0;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()[D");
    jdoubleArray array = m ? (*env)->CallObjectMethod(env, obj, m) : NULL;
    if (array == NULL) return 0;
    int n = (*env)->GetArrayLength(env, array);
    if (n > max) n = max;
    (*env)->GetDoubleArrayRegion(env, array, 0, n, out);
    return n;
}

static jintArray getInts(JNIEnv *env, jobject obj, const char *name) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()[I");
    return (*env)->CallObjectMethod(env, obj, m);
}

static jobjectArray stringArray(JNIEnv *env, const char **values, int n) {
    jobjectArray array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, values[i]));
    }
    return array;
}

static const Exercise *findExercise(JNIEnv *env, jstring name) {
    if (name == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    const Exercise *found = NULL;
    for (int i = 0; i < NUM_EXERCISES; i++) {
        if (strcmp(EXERCISES[i].name, text) == 0) found = &EXERCISES[i];
    }
    (*env)->ReleaseStringUTFChars(env, name, text);
    return found;
}

static int isEmpty(JNIEnv *env, jstring text) {
    return text == NULL || (*env)->GetStringUTFLength(env, text) == 0;
}

/* ---- rep detection ---- */

static void resetDetector(void) {
    set.hasLastTime = 0;
    set.inRep = 0;
    set.velocity = set.velocityX = set.velocityY = set.eccentricTime = 0;
    set.numReps = 0;
}

/* Feeds one sample; returns 1 when it ends a rep, which is then the last of set.reps. */
static int addSample(double timeMs, double accXmg, double accYmg, double accZmg) {
    double dt = set.hasLastTime ? (timeMs - set.lastTime) / 1000.0 : 0;
    set.lastTime = timeMs;
    set.hasLastTime = 1;
    double a = (accZmg / 1000.0 - 1.0) * G;
    set.velocity += a * dt;
    set.velocityX += accXmg / 1000.0 * G * dt;
    set.velocityY += accYmg / 1000.0 * G * dt;
    double force = set.loadKg * (G + a);
    Rep *rep = &set.current;

    if (!set.inRep) {
        if (set.velocity < -REP_START_VELOCITY) set.eccentricTime += dt;
        if (set.velocity > REP_START_VELOCITY) {
            memset(rep, 0, sizeof(Rep));
            rep->eccentric = set.eccentricTime;
            set.velocityX = set.velocityY = 0;
            set.inRep = 1;
        }
        return 0;
    }
    if (set.velocity > REP_END_VELOCITY) {
        rep->concentric += dt;
        rep->dispVertical += set.velocity * dt;
        rep->dispLateral += set.velocityX * dt;
        rep->dispFrontal += set.velocityY * dt;
        rep->avgVelocity += set.velocity;
        if (set.velocity > rep->peakVelocity) rep->peakVelocity = set.velocity;
        if (fabs(a) > rep->peakAccel) rep->peakAccel = fabs(a);
        rep->sumAccel += fabs(a);
        rep->sumForce += force;
        if (force > rep->peakForce) rep->peakForce = force;
        rep->sumForceVelocity += force * set.velocity;
        if (force * set.velocity > rep->peakPower) rep->peakPower = force * set.velocity;
        if (a > -G) {
            rep->propulsiveVelocity += set.velocity;
            rep->propulsiveSamples++;
        }
        rep->samples++;
        return 0;
    }
    /* velocity back to zero: the concentric phase is over */
    set.inRep = 0;
    set.velocity = 0;
    set.eccentricTime = 0;
    if (rep->dispVertical < REP_MIN_DISPLACEMENT || rep->samples == 0 || set.numReps >= MAX_REPS) {
        return 0;
    }
    rep->avgVelocity /= rep->samples;
    rep->avgAccel = rep->sumAccel / rep->samples;
    rep->propulsiveVelocity = rep->propulsiveSamples ? rep->propulsiveVelocity / rep->propulsiveSamples : 0;
    rep->duration = rep->concentric + rep->eccentric;
    set.reps[set.numReps++] = *rep;
    return 1;
}

static void addSamples(JNIEnv *env, jobject bandData, int limit, jobject result) {
    jintArray times = getInts(env, bandData, "getTime");
    jintArray xs = getInts(env, bandData, "getAccX");
    jintArray ys = getInts(env, bandData, "getAccY");
    jintArray zs = getInts(env, bandData, "getAccZ");
    int n = (*env)->GetArrayLength(env, times);
    if (limit >= 0 && limit < n) n = limit;
    jint *t = (*env)->GetIntArrayElements(env, times, NULL);
    jint *x = (*env)->GetIntArrayElements(env, xs, NULL);
    jint *y = (*env)->GetIntArrayElements(env, ys, NULL);
    jint *z = (*env)->GetIntArrayElements(env, zs, NULL);
    for (int i = 0; i < n; i++) {
        if (addSample(t[i], x[i], y[i], z[i]) && result != NULL) {
            jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result), "setIsRepFound", "(Z)V");
            (*env)->CallVoidMethod(env, result, m, JNI_TRUE);
        }
    }
    (*env)->ReleaseIntArrayElements(env, times, t, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, ys, y, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, zs, z, JNI_ABORT);
}

static void putRep(JNIEnv *env, jobject result, const Rep *rep) {
    double work = rep->sumForce / rep->samples * rep->dispVertical;
    callDouble(env, result, "setVelocity", rep->avgVelocity);
    callDouble(env, result, "setPeakVelocity", rep->peakVelocity);
    callDouble(env, result, "setRepDurationS", rep->duration);
    callDouble(env, result, "setRepDurationConcentricS", rep->concentric);
    callDouble(env, result, "setRepDurationEccentricS", rep->eccentric);
    callDouble(env, result, "setPeakAcceleration", rep->peakAccel);
    callDouble(env, result, "setAverageAcceleration", rep->avgAccel);
    callDouble(env, result, "setAveragePower", rep->sumForceVelocity / rep->samples);
    callDouble(env, result, "setPeakPower", rep->peakPower);
    callDouble(env, result, "setPeakForce", rep->peakForce);
    callDouble(env, result, "setAverageForce", rep->sumForce / rep->samples);
    callDouble(env, result, "setTotalWork", work);
    callDouble(env, result, "setDisplacementVerticalM", rep->dispVertical);
    callDouble(env, result, "setDisplacementLateralM", rep->dispLateral);
    callDouble(env, result, "setDisplacementFrontalM", rep->dispFrontal);
    callDouble(env, result, "setAveragePropulsiveVelocityMperS", rep->propulsiveVelocity);
}

/* ---- profiles ---- */

typedef struct { double slope, intercept, r; } Line;

static Line fitLine(const double *x, const double *y, int n) {
    Line line = {0, n > 0 ? y[0] : 0, 0};
    double sx = 0, sy = 0, sxx = 0, sxy = 0, syy = 0;
    for (int i = 0; i < n; i++) {
        sx += x[i]; sy += y[i]; sxx += x[i] * x[i]; sxy += x[i] * y[i]; syy += y[i] * y[i];
    }
    double dx = n * sxx - sx * sx, dy = n * syy - sy * sy;
    if (n < 2 || dx == 0) return line;
    line.slope = (n * sxy - sx * sy) / dx;
    line.intercept = (sy - line.slope * sx) / n;
    line.r = dy > 0 ? (n * sxy - sx * sy) / sqrt(dx * dy) : 0;
    return line;
}

static int maxIndex(const double *values, int n) {
    int best = 0;
    for (int i = 1; i < n; i++) if (values[i] > values[best]) best = i;
    return best;
}

/* Adds this set's point (means over its reps at its load) and writes the three profiles. */
static void fillProfiles(JNIEnv *env, jobject velocityProfile, jobject powerProfile, jobject forceProfile) {
    if (set.numReps > 0 && set.numPoints < MAX_POINTS) {
        double v = 0, pv = 0, ap = 0, pp = 0, af = 0, pf = 0;
        for (int i = 0; i < set.numReps; i++) {
            const Rep *rep = &set.reps[i];
            v += rep->avgVelocity; pv += rep->peakVelocity;
            ap += rep->sumForceVelocity / rep->samples; pp += rep->peakPower;
            af += rep->sumForce / rep->samples; pf += rep->peakForce;
        }
        int k = set.numPoints++;
        set.loads[k] = set.loadKg;
        set.avgVelocities[k] = v / set.numReps; set.peakVelocities[k] = pv / set.numReps;
        set.avgPowers[k] = ap / set.numReps; set.peakPowers[k] = pp / set.numReps;
        set.avgForces[k] = af / set.numReps; set.peakForces[k] = pf / set.numReps;
    }
    int n = set.numPoints;
    if (n == 0) return;

    /* velocity = intercept + slope * load */
    Line average = fitLine(set.loads, set.avgVelocities, n);
    Line peak = fitLine(set.loads, set.peakVelocities, n);
    callArray(env, velocityProfile, "setLoadsKg", set.loads, n);
    callArray(env, velocityProfile, "setAverageVelocitiesMetersPerSecond", set.avgVelocities, n);
    callArray(env, velocityProfile, "setPeakVelocitiesMetersPerSecond", set.peakVelocities, n);
    callDouble(env, velocityProfile, "setMinimumAverageVelocityThresholdMetersPerSecond", set.minVelocity);
    callDouble(env, velocityProfile, "setSlopeAverage", average.slope);
    callDouble(env, velocityProfile, "setSlopePeak", peak.slope);
    callDouble(env, velocityProfile, "setZeroLoadAverageVelocityKgMetersPerSecond", average.intercept);
    callDouble(env, velocityProfile, "setZeroLoadPeakVelocityMetersPerSecond", peak.intercept);
    callDouble(env, velocityProfile, "setrValueAverage", average.r);
    callDouble(env, velocityProfile, "setrValuePeak", peak.r);
    if (average.slope < 0) {
        callDouble(env, velocityProfile, "setLoadAtZeroAverageVelocityKg", -average.intercept / average.slope);
        callDouble(env, velocityProfile, "setOneRmKg", (set.minVelocity - average.intercept) / average.slope);
    }
    if (peak.slope < 0) {
        callDouble(env, velocityProfile, "setLoadAtZeroPeakVelocityKg", -peak.intercept / peak.slope);
    }

    int bestAverage = maxIndex(set.avgPowers, n), bestPeak = maxIndex(set.peakPowers, n);
    Line averagePower = fitLine(set.loads, set.avgPowers, n);
    Line peakPower = fitLine(set.loads, set.peakPowers, n);
    callArray(env, powerProfile, "setLoadsKg", set.loads, n);
    callArray(env, powerProfile, "setAveragePowers", set.avgPowers, n);
    callArray(env, powerProfile, "setPeakPowers", set.peakPowers, n);
    callDouble(env, powerProfile, "setMaxAveragePowerW", set.avgPowers[bestAverage]);
    callDouble(env, powerProfile, "setMaxPeakPowerW", set.peakPowers[bestPeak]);
    callDouble(env, powerProfile, "setLoadAtMaxAveragePowerKg", set.loads[bestAverage]);
    callDouble(env, powerProfile, "setLoadAtMaxPeakPowerKg", set.loads[bestPeak]);
    callDouble(env, powerProfile, "setLeadingCoefficientAverage", averagePower.slope);
    callDouble(env, powerProfile, "setLeadingCoefficientPeak", peakPower.slope);
    callDouble(env, powerProfile, "setrValueAverage", averagePower.r);
    callDouble(env, powerProfile, "setrValuePeak", peakPower.r);

    Line averageForce = fitLine(set.loads, set.avgForces, n);
    Line peakForce = fitLine(set.loads, set.peakForces, n);
    double maxLoad = set.loads[maxIndex(set.loads, n)];
    callArray(env, forceProfile, "setLoadsKg", set.loads, n);
    callArray(env, forceProfile, "setAverageForcesN", set.avgForces, n);
    callArray(env, forceProfile, "setPeakForcesN", set.peakForces, n);
    callDouble(env, forceProfile, "setZeroLoadAverageForceN", averageForce.intercept);
    callDouble(env, forceProfile, "setZeroLoadPeakForceN", peakForce.intercept);
    callDouble(env, forceProfile, "setMaxLoadAverageForceN", averageForce.intercept + averageForce.slope * maxLoad);
    callDouble(env, forceProfile, "setMaxLoadPeakForceN", peakForce.intercept + peakForce.slope * maxLoad);
    callDouble(env, forceProfile, "setSlopeForAverageForces", averageForce.slope);
    callDouble(env, forceProfile, "setSlopeForPeakForces", peakForce.slope);
    callDouble(env, forceProfile, "setrValueAverage", averageForce.r);
    callDouble(env, forceProfile, "setrValuePeak", peakForce.r);
}

static void completeSet(JNIEnv *env, jobject result, jobject velocityProfile, jobject powerProfile, jobject forceProfile) {
    for (int i = 0; i < set.numReps; i++) putRep(env, result, &set.reps[i]);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result), "setNumOfRealReps", "(I)V");
    (*env)->CallVoidMethod(env, result, m, set.numReps);
    if (set.numReps == 0) {
        jmethodID error = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result), "setOnErrorMessage", "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, result, error, (*env)->NewStringUTF(env, "No reps detected"));
    }
    fillProfiles(env, velocityProfile, powerProfile, forceProfile);
}

/* ---- native methods ---- */

#define NATIVE(name) JNICALL Java_com_calsatix_algorithminterface_AlgorithmInterface_##name

JNIEXPORT void NATIVE(initialize)(JNIEnv *env, jobject self, jobject user, jobject session, jobject setInfo,
        jobject device, jobject powerProfile, jobject velocityProfile, jobject forceProfile, jstring pbFilePath,
        jobject phoneInfo, jobject recommendationInfo) {
    resetDetector();
    set.loadKg = getDouble(env, setInfo, "getLoad");
    set.bodyMassKg = getDouble(env, user, "getWeight");
    double threshold = getDouble(env, velocityProfile, "getMinimumAverageVelocityThresholdMetersPerSecond");
    set.minVelocity = threshold > 0 && threshold < 1.0 ? threshold : DEFAULT_MIN_VELOCITY;
    /* earlier sets' points, where the profiles hold real ones (a load above zero) */
    double loads[MAX_POINTS], avg[MAX_POINTS], peak[MAX_POINTS];
    double ap[MAX_POINTS], pp[MAX_POINTS], af[MAX_POINTS], pf[MAX_POINTS];
    int n = getArray(env, velocityProfile, "getLoadsKg", loads, MAX_POINTS - 1);
    int na = getArray(env, velocityProfile, "getAverageVelocitiesMetersPerSecond", avg, MAX_POINTS);
    int np = getArray(env, velocityProfile, "getPeakVelocitiesMetersPerSecond", peak, MAX_POINTS);
    int nap = getArray(env, powerProfile, "getAveragePowers", ap, MAX_POINTS);
    int npp = getArray(env, powerProfile, "getPeakPowers", pp, MAX_POINTS);
    int naf = getArray(env, forceProfile, "getAverageForcesN", af, MAX_POINTS);
    int npf = getArray(env, forceProfile, "getPeakForcesN", pf, MAX_POINTS);
    set.numPoints = 0;
    for (int i = 0; i < n; i++) {
        if (loads[i] <= 0 || i >= na) continue;
        int k = set.numPoints++;
        set.loads[k] = loads[i];
        set.avgVelocities[k] = avg[i];
        set.peakVelocities[k] = i < np ? peak[i] : avg[i];
        set.avgPowers[k] = i < nap ? ap[i] : 0;
        set.peakPowers[k] = i < npp ? pp[i] : 0;
        set.avgForces[k] = i < naf ? af[i] : 0;
        set.peakForces[k] = i < npf ? pf[i] : 0;
    }
}

JNIEXPORT void NATIVE(runRealTimePushCore)(JNIEnv *env, jobject self, jobject data, jint n, jobject result) {
    jclass listClass = (*env)->GetObjectClass(env, data);
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    int first = set.numReps;
    for (int i = 0; i < n; i++) {
        jobject bandData = (*env)->CallObjectMethod(env, data, get, i);
        addSamples(env, bandData, -1, result);
        (*env)->DeleteLocalRef(env, bandData);
    }
    for (int i = first; i < set.numReps; i++) putRep(env, result, &set.reps[i]);
}

JNIEXPORT void NATIVE(runNonRealTimePushCore)(JNIEnv *env, jobject self, jobject bandData, jobject result,
        jobject velocityProfile, jobject powerProfile, jobject forceProfile, jint n, jstring startTime,
        jstring pbFilePath, jobject phoneInfo) {
    resetDetector();
    addSamples(env, bandData, n, NULL);
    completeSet(env, result, velocityProfile, powerProfile, forceProfile);
}

JNIEXPORT void NATIVE(completeRealTimeSetHelper)(JNIEnv *env, jobject self, jobject result, jobject velocityProfile,
        jobject powerProfile, jobject forceProfile, jstring exerciseName) {
    completeSet(env, result, velocityProfile, powerProfile, forceProfile);
}

JNIEXPORT jboolean NATIVE(getIsDeviceOrientationCorrect)(JNIEnv *env, jobject self, jstring currentOrientation,
        jstring sensorActivated, jstring exerciseTime, jstring exerciseName) {
    return !isEmpty(env, currentOrientation) && !isEmpty(env, sensorActivated);
}

JNIEXPORT jstring NATIVE(getPushCoreVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in 1.0.0");
}

static jobjectArray exerciseList(JNIEnv *env, int field) {
    const char *names[NUM_EXERCISES];
    int n = 0;
    for (int i = 0; i < NUM_EXERCISES; i++) {
        int flag = field == 0 ? EXERCISES[i].realTime : field == 1 ? EXERCISES[i].freeMovement : EXERCISES[i].trackable;
        if (flag) names[n++] = EXERCISES[i].name;
    }
    return stringArray(env, names, n);
}

JNIEXPORT jobjectArray NATIVE(getRealTimeExerciseList)(JNIEnv *env, jobject self) {
    return exerciseList(env, 0);
}

JNIEXPORT jobjectArray NATIVE(getFreeMovementExerciseList)(JNIEnv *env, jobject self) {
    return exerciseList(env, 1);
}

JNIEXPORT jobjectArray NATIVE(getTrackableExerciseList)(JNIEnv *env, jclass type) {
    return exerciseList(env, 2);
}

/* Healthy when the band's file can be read. */
JNIEXPORT jboolean NATIVE(isPUSHBandHealthy)(JNIEnv *env, jclass type, jstring path) {
    if (path == NULL) return JNI_FALSE;
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    jboolean healthy = access(text, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, text);
    return healthy;
}

JNIEXPORT jdouble NATIVE(predictOneRm)(JNIEnv *env, jobject self, jdoubleArray repVelocities, jdoubleArray loads,
        jstring muscleArea, jdouble goal, jstring sex) {
    int n = (*env)->GetArrayLength(env, repVelocities);
    if ((*env)->GetArrayLength(env, loads) < n) n = (*env)->GetArrayLength(env, loads);
    jdouble *v = (*env)->GetDoubleArrayElements(env, repVelocities, NULL);
    jdouble *l = (*env)->GetDoubleArrayElements(env, loads, NULL);
    Line line = fitLine(l, v, n);
    double oneRm = line.slope < 0 ? (DEFAULT_MIN_VELOCITY - line.intercept) / line.slope : 0;
    (*env)->ReleaseDoubleArrayElements(env, repVelocities, v, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, loads, l, JNI_ABORT);
    return oneRm;
}

JNIEXPORT jdouble NATIVE(getVelocityLossPercent)(JNIEnv *env, jclass type, jdoubleArray repVelocities) {
    int n = (*env)->GetArrayLength(env, repVelocities);
    if (n == 0) return 0;
    jdouble *v = (*env)->GetDoubleArrayElements(env, repVelocities, NULL);
    double fastest = v[maxIndex(v, n)], last = v[n - 1];
    (*env)->ReleaseDoubleArrayElements(env, repVelocities, v, JNI_ABORT);
    return fastest > 0 ? (fastest - last) / fastest * 100.0 : 0;
}

/* The user's correction of the set: valueUsed is the load, index the number of reps done. */
JNIEXPORT void NATIVE(manualEntryUpdate)(JNIEnv *env, jclass type, jdouble valueUsed, jint index, jobject result,
        jstring action) {
    if (valueUsed > 0 && set.loadKg > 0) {
        double ratio = valueUsed / set.loadKg;
        for (int i = 0; i < set.numReps; i++) {
            Rep *rep = &set.reps[i];
            rep->sumForce *= ratio; rep->peakForce *= ratio; rep->sumForceVelocity *= ratio; rep->peakPower *= ratio;
        }
    }
    if (valueUsed > 0) set.loadKg = valueUsed;
    if (index >= 0 && index < set.numReps) set.numReps = index;
    for (int i = 0; i < set.numReps; i++) putRep(env, result, &set.reps[i]);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result), "setNumOfRealReps", "(I)V");
    (*env)->CallVoidMethod(env, result, m, index);
}

/* Target rep and velocity ranges and rest for a goal. */
typedef struct { const char *goal; double repMin, repMax, velocityMin, velocityMax, restS, percentMin, percentMax, lossCutoff; } Goal;
static const Goal GOALS[] = {
    {"strength", 1, 5, 0.15, 0.5, 180, 80, 95, 20},
    {"power", 1, 5, 0.75, 1.3, 150, 30, 60, 10},
    {"hypertrophy", 6, 12, 0.5, 0.75, 90, 65, 80, 30},
    {"endurance", 12, 20, 0.75, 1.0, 60, 40, 65, 40},
};

static const Goal *findGoal(JNIEnv *env, jstring goal) {
    const Goal *found = &GOALS[2];
    if (goal == NULL) return found;
    const char *text = (*env)->GetStringUTFChars(env, goal, NULL);
    for (int i = 0; i < (int) (sizeof(GOALS) / sizeof(GOALS[0])); i++) {
        if (strcasecmp(GOALS[i].goal, text) == 0) found = &GOALS[i];
    }
    (*env)->ReleaseStringUTFChars(env, goal, text);
    return found;
}

/* Fills the Recommendation's package fields from a goal and the last set's reps. */
static void recommend(JNIEnv *env, jobject recommendation, const Goal *goal) {
    jclass c = (*env)->GetObjectClass(env, recommendation);
    double velocity = 0, fastest = 0, last = 0;
    for (int i = 0; i < set.numReps; i++) {
        velocity += set.reps[i].avgVelocity / set.numReps;
        if (set.reps[i].avgVelocity > fastest) fastest = set.reps[i].avgVelocity;
        last = set.reps[i].avgVelocity;
    }
    double loss = fastest > 0 ? (fastest - last) / fastest * 100.0 : 0;
    double change = set.numReps == 0 ? 0 : velocity > goal->velocityMax ? 2.5 : velocity < goal->velocityMin ? -2.5 : 0;
    (*env)->SetBooleanField(env, recommendation, (*env)->GetFieldID(env, c, "isRecommendable", "Z"), set.numReps > 0);
    (*env)->SetBooleanField(env, recommendation, (*env)->GetFieldID(env, c, "terminate", "Z"), loss > goal->lossCutoff);
    (*env)->SetDoubleField(env, recommendation, (*env)->GetFieldID(env, c, "loadChangeKg", "D"), change);
    (*env)->SetDoubleField(env, recommendation, (*env)->GetFieldID(env, c, "loadChangeLbs", "D"), change * 2.20462);
    (*env)->SetDoubleField(env, recommendation, (*env)->GetFieldID(env, c, "repMinRange", "D"), goal->repMin);
    (*env)->SetDoubleField(env, recommendation, (*env)->GetFieldID(env, c, "repMaxRange", "D"), goal->repMax);
    (*env)->SetDoubleField(env, recommendation, (*env)->GetFieldID(env, c, "velocityMinRange", "D"), goal->velocityMin);
    (*env)->SetDoubleField(env, recommendation, (*env)->GetFieldID(env, c, "velocityMaxRange", "D"), goal->velocityMax);
    (*env)->SetDoubleField(env, recommendation, (*env)->GetFieldID(env, c, "restTimeInS", "D"), goal->restS);
    (*env)->SetDoubleField(env, recommendation, (*env)->GetFieldID(env, c, "loadRangePercentMin", "D"), goal->percentMin);
    (*env)->SetDoubleField(env, recommendation, (*env)->GetFieldID(env, c, "loadRangePercentMax", "D"), goal->percentMax);
    (*env)->SetDoubleField(env, recommendation, (*env)->GetFieldID(env, c, "velocityLossCutoffPercentage", "D"), goal->lossCutoff);
}

JNIEXPORT void NATIVE(getRecommendation)(JNIEnv *env, jclass type, jstring currentOrientation, jstring sensorActivated,
        jstring exerciseTime, jobject recommendation, jdouble timeSinceSetEnd) {
    recommend(env, recommendation, findGoal(env, sensorActivated));
}

JNIEXPORT void NATIVE(getPostSetRecommendation)(JNIEnv *env, jclass type, jobject recommendation) {
    recommend(env, recommendation, findGoal(env, NULL));
}

/* Parses a comma-separated list of numbers; returns the count. */
static int parseNumbers(JNIEnv *env, jstring text, double *out, int max) {
    if (text == NULL) return 0;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    const char *p = chars;
    int n = 0;
    while (*p && n < max) {
        char *end;
        double value = strtod(p, &end);
        if (end == p) break;
        out[n++] = value;
        p = *end == ',' ? end + 1 : end;
    }
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return n;
}

/* The mean absolute difference between the expected and the measured yaw angles. */
JNIEXPORT jdouble NATIVE(executeRunTest)(JNIEnv *env, jclass type, jstring name, jstring yawArray,
        jstring actualYawArray, jstring dataObject, jstring filepath) {
    double expected[MAX_POINTS], actual[MAX_POINTS];
    int n = parseNumbers(env, yawArray, expected, MAX_POINTS);
    int m = parseNumbers(env, actualYawArray, actual, MAX_POINTS);
    if (m < n) n = m;
    double sum = 0;
    for (int i = 0; i < n; i++) sum += fabs(expected[i] - actual[i]);
    return n > 0 ? sum / n : 0;
}

JNIEXPORT jdouble NATIVE(getOnTargetPercentage)(JNIEnv *env, jobject self, jdoubleArray values, jdouble target,
        jdouble tolerance) {
    int n = (*env)->GetArrayLength(env, values);
    if (n == 0) return 0;
    jdouble *v = (*env)->GetDoubleArrayElements(env, values, NULL);
    int hits = 0;
    for (int i = 0; i < n; i++) if (fabs(v[i] - target) <= tolerance) hits++;
    (*env)->ReleaseDoubleArrayElements(env, values, v, JNI_ABORT);
    return (double) hits / n;
}

/* {sets, reps, load}: the goal's rep range at its share of the predicted max. */
JNIEXPORT jdoubleArray NATIVE(getRoutine)(JNIEnv *env, jobject self, jdouble simpleGoal, jstring muscleArea,
        jdouble rawPredictedMax, jstring timeGiven, jboolean isFirst) {
    int count = (int) (sizeof(GOALS) / sizeof(GOALS[0]));
    int index = (int) simpleGoal;
    const Goal *goal = &GOALS[(index % count + count) % count];
    double routine[3] = {isFirst ? 3 : 4, goal->repMax, rawPredictedMax * (goal->percentMin + goal->percentMax) / 200.0};
    jdoubleArray array = (*env)->NewDoubleArray(env, 3);
    (*env)->SetDoubleArrayRegion(env, array, 0, 3, routine);
    return array;
}

/* The exercises that support the goal. */
JNIEXPORT jobjectArray NATIVE(getExercises)(JNIEnv *env, jobject self, jstring goal, jstring timeGiven) {
    const char *names[NUM_EXERCISES];
    int n = 0;
    const char *text = goal == NULL ? "" : (*env)->GetStringUTFChars(env, goal, NULL);
    for (int i = 0; i < NUM_EXERCISES; i++) {
        if (*text && strstr(EXERCISES[i].goals, text)) names[n++] = EXERCISES[i].name;
    }
    if (goal != NULL) (*env)->ReleaseStringUTFChars(env, goal, text);
    return stringArray(env, names, n);
}

JNIEXPORT jobjectArray NATIVE(getSupportedGoalsForExercise)(JNIEnv *env, jobject self, jstring exercise) {
    const Exercise *found = findExercise(env, exercise);
    const char *goals[4];
    int n = 0;
    for (int i = 0; found && i < 4; i++) {
        if (strstr(found->goals, GOALS[i].goal)) goals[n++] = GOALS[i].goal;
    }
    return stringArray(env, goals, n);
}

JNIEXPORT jdouble NATIVE(getDerivativeOneRm)(JNIEnv *env, jobject self, jstring exercise, jstring mainExercise,
        jdouble trueOneRm) {
    const Exercise *derivative = findExercise(env, exercise);
    const Exercise *main = findExercise(env, mainExercise);
    if (derivative == NULL || main == NULL) return trueOneRm;
    return trueOneRm * derivative->parentRatio / main->parentRatio;
}

JNIEXPORT jstring NATIVE(getDerivativeExerciseParent)(JNIEnv *env, jobject self, jstring exercise) {
    const Exercise *found = findExercise(env, exercise);
    return found && found->parent ? (*env)->NewStringUTF(env, found->parent) : NULL;
}
