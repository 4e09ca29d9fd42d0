/*
 * Adds and removes process ids in separate OS11 and OS12 connection registers.
 */
package de.zalrono.ums.service.usg.management.service;

public interface IManagementConnectionService {
    void addOs11(String processId);
    void removeOs11(String processId);
    void addOs12(String processId);
    void removeOs12(String processId);
}
