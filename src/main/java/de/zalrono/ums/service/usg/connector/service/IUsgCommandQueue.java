/*
 * A queue of command transfer objects with blocking pull and push, per-device removal and size
 * reporting.
 */
package de.zalrono.ums.service.usg.connector.service;

import de.zalrono.libs.icg.data.dto.UsgCommandTransferDto;

public interface IUsgCommandQueue {

    UsgCommandTransferDto pullCommand() throws InterruptedException;

    boolean pushCommand(UsgCommandTransferDto commandTransferDto) throws InterruptedException;

    void removeCommandsForDevice(String unitId) throws InterruptedException;

    int getQueueSize();

    int getQueueCapacity();
}
