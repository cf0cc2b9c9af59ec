// Stand-in for RevenueCat's LogLevel, see STANDINS.md
package com.revenuecat.purchases;

public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
