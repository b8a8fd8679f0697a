// Stand-in for the OneSignal 5 push SDK (com.onesignal.debug.LogLevel): the SDK's log levels.
package com.onesignal.debug

enum class LogLevel {
    NONE,
    FATAL,
    ERROR,
    WARN,
    INFO,
    DEBUG,
    VERBOSE
}
