/*
 * Enables Spring's async support and builds a named thread pool for device commands in two steps.
 * One bean binds pool settings from igel.async.device-command-handler.executor into a Spring Boot
 * TaskExecutionProperties.Pool. A second bean receives that Pool by qualifier, copies its settings
 * into a ThreadPoolTaskExecutor, initializes it and publishes it as DeviceCommandExecutor.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.config;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.task.TaskExecutionProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Provides the executor that handles outgoing device commands asynchronously.
 */
@Configuration
@EnableAsync
public class DeviceInterfaceAsyncConfig {

    /**
     * Allows property-based configuration of the executor
     */
    @Bean("DeviceInterfaceAsyncProperties")
    @ConfigurationProperties(prefix = "igel.async.device-command-handler.executor")
    public TaskExecutionProperties.Pool deviceCommandExecutorProperties() {
        // Starts from Spring Boot's Pool defaults; any key set under the prefix overrides the
        // matching default.
        return new TaskExecutionProperties.Pool();
    }

    /**
     * Creates a thread pool configured from the given pool properties.
     *
     * @param deviceCommandExecutorProperties All TaskExecutionProperties needed to create the thread pool
     * @return TaskExecutor instance
     */
    @Bean("DeviceCommandExecutor")
    public TaskExecutor deviceCommandExecutor(
        @Qualifier("DeviceInterfaceAsyncProperties") TaskExecutionProperties.Pool deviceCommandExecutorProperties) {
        final ThreadPoolTaskExecutor deviceCommandExecutor = new ThreadPoolTaskExecutor();

        deviceCommandExecutor.setCorePoolSize(deviceCommandExecutorProperties.getCoreSize());
        deviceCommandExecutor.setMaxPoolSize(deviceCommandExecutorProperties.getMaxSize());
        // Keep-alive is a Duration in the properties but whole seconds in the executor, so
        // fractions are dropped; for example, 90.5 seconds becomes 90.
        deviceCommandExecutor.setKeepAliveSeconds((int) deviceCommandExecutorProperties.getKeepAlive().getSeconds());
        deviceCommandExecutor.setQueueCapacity(deviceCommandExecutorProperties.getQueueCapacity());
        deviceCommandExecutor.setThreadNamePrefix("device-command-executor-thread-");

        // Builds the underlying executor from the values set above, so all setters must run before
        // this call.
        deviceCommandExecutor.initialize();

        return deviceCommandExecutor;
    }

}
