package de.zalrono.ums.service.usg.usginterface;

/**
 * Interface definition of service interface to check the web socket connection
 * of the UMS used to exchange control messages with the UMS.
 *
 */
public interface IManagementWebSocketService {

    /**
     * Returns true if the management web socket connection for the UMS is
     * available.
     * 
     * @return true if any management connection is available
     */
    public boolean isAnyManagementConnectionAvailable();

}
