// Stand-in for the OneSignal 5 push SDK (com.onesignal.debug.IDebugManager): OneSignal.Debug.
package com.onesignal.debug

interface IDebugManager {
    var logLevel: LogLevel
}
