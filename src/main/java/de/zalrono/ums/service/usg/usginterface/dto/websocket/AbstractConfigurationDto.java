package de.zalrono.ums.service.usg.usginterface.dto.websocket;

/**
 * Base class for the versioned configuration DTOs.
 */
public abstract class AbstractConfigurationDto {
}
