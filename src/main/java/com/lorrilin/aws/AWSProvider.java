/*
 * Process-wide holder of one PinpointManager. getInstance returns null until initialize has run,
 * and each call to initialize replaces the instance along with any manager it built. The manager
 * is built lazily on the first call to getPinpointManager: a Cognito caching credentials provider
 * and a Pinpoint configuration are made from the same AWSConfiguration, and the result is then
 * reused.
 */
package com.lorrilin.aws;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;

/**
 * Holds the Pinpoint analytics manager, built once from res/raw/awsconfiguration.json. The
 * Application hands it the context when the app starts.
 */
public class AWSProvider {
    private static AWSProvider instance = null;

    private final Context context;
    private PinpointManager pinpointManager;

    /**
     * Private: instances come only through initialize.
     */
    private AWSProvider(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        instance = new AWSProvider(context);
    }

    public static AWSProvider getInstance() {
        return instance;
    }

    public PinpointManager getPinpointManager() {
        if (pinpointManager == null) {
            AWSConfiguration awsConfiguration = new AWSConfiguration(context);
            CognitoCachingCredentialsProvider credentialsProvider =
                    new CognitoCachingCredentialsProvider(context, awsConfiguration);
            PinpointConfiguration config =
                    new PinpointConfiguration(context, credentialsProvider, awsConfiguration);
            pinpointManager = new PinpointManager(config);
        }
        return pinpointManager;
    }
}
