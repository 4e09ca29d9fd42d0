/*
 * Stand-in for the maker's unified-logging API (de.zalrono.unifiedlogging.api), which no public
 * registry serves: only the members that this program calls.
 */
package de.zalrono.unifiedlogging.api.common;

public enum LogMessageOrigin {
    DEVICE
}
