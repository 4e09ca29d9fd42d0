/*
 * Empty interface that serves only to name this package for component scanning.
 */
package de.zalrono.ums.service.usg.management;

public interface UsgManagementInterface {
}
