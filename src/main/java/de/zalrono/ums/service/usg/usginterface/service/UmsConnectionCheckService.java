package de.zalrono.ums.service.usg.usginterface.service;

/**
 * Connection state is checked per admin user, not globally.
 */
public interface UmsConnectionCheckService {

    /**
     * 
     * @param adminUser adminUser to check if its ums connected
     * @return true/false
     */
    boolean isUmsConnected(String adminUser);

}
