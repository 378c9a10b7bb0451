// Stands in for Firebase Analytics (a telemetry service, not served): only the type is named.
package com.google.firebase.analytics;

public class FirebaseAnalytics {
}
