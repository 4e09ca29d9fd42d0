/*
 * Listens for the Spring application context closing and then shuts down the
 * ThreadPoolTaskScheduler held in its own field, logging a debug line first.
 */
package de.zalrono.ums.service.usg.usginterface.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class ContextClosedHandler implements ApplicationListener<ContextClosedEvent>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ContextClosedHandler.class);

	private ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();

	@Override
	public void onApplicationEvent(ContextClosedEvent event)
	{
		if (scheduler != null)
		{
			LOGGER.debug("shutdown scheduler");
			scheduler.shutdown();
		}
	}

}
