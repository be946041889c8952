package com.lorrilin.api;

import java.nio.ByteBuffer;

/**
 * Stand-in for the face-tracking SDK, which cannot be had. It holds only the members the app
 * calls. There is no licence for it: every key is refused, so no context is opened and tracking
 * answers LICENSE_ERROR, as the SDK does without a valid licence.
 */
public class BinaryFace {
    public static final int OK = 0;
    public static final int INVALID_ARGUMENT = 1;
    public static final int LICENSE_ERROR = 6;

    private static int lastSessionId = 0;

    public static class Context {
        public int id;
    }

    public static class ContextInfo {
        public int numFeaturePoints;
    }

    public static class Session {
        public int id;
    }

    public static class SessionConfig {
        public int imageWidth;
        public int imageHeight;
        public int asyncFaceDetection;
        public float framePerSecond;
        public int maxNumFaces;
        public float horizontalFov;
        public float detectionFps;
    }

    public static class SessionInfo {
    }

    public static class NumFaces {
        public int numFaces;
    }

    /** Every key is refused: the context stays closed. */
    public static int OpenContextInMemory(byte[] model, String licenseKey, Context context, ContextInfo info) {
        context.id = 0;
        return LICENSE_ERROR;
    }

    public static int CloseContext(Context context) {
        context.id = 0;
        return OK;
    }

    /** A context that is not open has no action triggers. */
    public static int GetNumActionTriggers(Context context, int[] count) {
        count[0] = 0;
        return context.id > 0 ? OK : INVALID_ARGUMENT;
    }

    public static int GetActionTriggerName(Context context, int index, String[] name) {
        return INVALID_ARGUMENT;
    }

    public static synchronized int OpenSession(Context context, SessionConfig config, Session session, Object reserved) {
        session.id = ++lastSessionId;
        return OK;
    }

    public static int GetSessionInfo(Session session, SessionInfo info) {
        return session.id > 0 ? OK : INVALID_ARGUMENT;
    }

    /** Without a licence no frame is tracked. */
    public static int RunTracking(Session session, ByteBuffer image, int offset, int reserved, int rotation) {
        return session.id > 0 ? LICENSE_ERROR : INVALID_ARGUMENT;
    }

    public static int GetNumFaces(Session session, NumFaces numFaces) {
        numFaces.numFaces = 0;
        return session.id > 0 ? OK : INVALID_ARGUMENT;
    }

    public static int CheckActionTrigger(Session session, int trigger, int face, boolean[] triggered) {
        triggered[0] = false;
        return INVALID_ARGUMENT;
    }

    public static int CloseSession(Session session) {
        session.id = 0;
        return OK;
    }

    public static void SetLogLevel(int level) {
    }
}
