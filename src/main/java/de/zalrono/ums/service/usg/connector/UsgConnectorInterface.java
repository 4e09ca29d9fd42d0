package de.zalrono.ums.service.usg.connector;

/** Marker type used as the base package for component scanning of the connector. */
public interface UsgConnectorInterface {}
