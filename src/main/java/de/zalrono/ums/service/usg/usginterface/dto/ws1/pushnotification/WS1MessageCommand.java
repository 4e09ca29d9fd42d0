/*
 * Defines a fixed set of two message command constants.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.pushnotification;

public enum WS1MessageCommand {
  DSM_SYNC,
  SYNC
}
