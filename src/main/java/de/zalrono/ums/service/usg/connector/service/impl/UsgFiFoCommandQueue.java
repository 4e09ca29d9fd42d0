/*
 * Keeps pending transfer objects in first-in-first-out order, with timed waits on both pull and
 * push so that neither side blocks forever.
 */
package de.zalrono.ums.service.usg.connector.service.impl;

import de.zalrono.libs.icg.data.dto.UsgCommandTransferDto;
import de.zalrono.ums.service.usg.connector.service.IUsgCommandQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class UsgFiFoCommandQueue implements IUsgCommandQueue {

    /**
     * Built without a bound, so its capacity is Integer.MAX_VALUE and an offer waits only once
     * that many entries are held.
     */
    BlockingQueue<UsgCommandTransferDto> commandQueue = new LinkedBlockingDeque<>();

    @Override
    public UsgCommandTransferDto pullCommand() throws InterruptedException {
        // Returns null if no entry arrives within 60 seconds.
        return commandQueue.poll(60L, TimeUnit.SECONDS);
    }

    @Override
    public boolean pushCommand(UsgCommandTransferDto commandTransferDto) throws InterruptedException {
        return commandQueue.offer(commandTransferDto, 10L, TimeUnit.SECONDS);
    }

    @Override
    public void removeCommandsForDevice(String unitId) {
        // Matches unit ids ignoring case. The remaining entries keep their order.
        commandQueue.removeIf(transferDto -> transferDto.getUnitId().equalsIgnoreCase(unitId));
    }

    @Override
    public int getQueueSize() {
        return commandQueue.size();
    }

    @Override
    public int getQueueCapacity() {
        // For this unbounded deque the sum is always Integer.MAX_VALUE.
        return commandQueue.remainingCapacity() + commandQueue.size();
    }
}
