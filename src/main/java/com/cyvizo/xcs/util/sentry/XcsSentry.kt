/*
 * Sets up Sentry crash and performance reporting at startup. Sampling, SDK diagnostic level and
 * environment name switch on whether the app is installed as debuggable.
 */
package com.cyvizo.xcs.util.sentry

import android.content.Context
import android.content.pm.ApplicationInfo
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid

class XcsSentry {
    companion object {
        fun init(context: Context) {
            SentryAndroid.init(context) { options ->
                options.dsn = "https://examplePublicKey@sentry.example/0"
                // The infix and binds tighter than !=, so this tests the debuggable flag bit.
                val isDebuggable = 0 != context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
                val diagnosticLevel = if (isDebuggable) SentryLevel.ERROR else SentryLevel.FATAL
                // A rate of 0.3 means roughly 30% of transactions are traced in release builds.
                options.tracesSampleRate = if (isDebuggable) 1.0 else 0.3
                // SDK debug logging stays on in every build; the diagnostic level decides which of
                // those messages appear.
                options.setDebug(true)
                options.setDiagnosticLevel(diagnosticLevel)
                options.isAttachScreenshot = true
                options.profilesSampleRate = if (isDebuggable) 1.0 else 0.3
                options.environment = if (isDebuggable) "debug" else "release"
            }
        }
    }
}
