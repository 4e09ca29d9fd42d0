/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.constants;

/** Outcome of a management command, carried by the reply (protocol V2). */
public enum UsgManagementCommandStatus {
    SUCCESS,
    ERROR
}
