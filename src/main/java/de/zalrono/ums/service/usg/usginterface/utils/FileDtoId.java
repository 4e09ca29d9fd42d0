/*
 * Holds two string identifiers as public constants for shared use elsewhere.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

public class FileDtoId {

    public static final String FILE_PERMISSION_CHECK = "file_permission_check";
    public static final String ALLOW_FILE = "allow_file";
}
