// Stand-in for RevenueCat's LogLevel, see README.md, "Stand-ins (stubs/)"
package com.revenuecat.purchases;

public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
