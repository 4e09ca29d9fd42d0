/*
 * Lifecycle states of a command, each with a numeric order used to allow only forward transitions.
 * All final outcomes share order 100, so one final state can never replace another, and UNKNOWN
 * (-1) is the fallback for unrecognized names during JSON parsing.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum CommandState {

  TRIGGERED(1),
  SENT(5),
  RECEIVED(10),
  EXECUTED(20),
  DONE(100),
  USERREJECT(100),
  PARSEERROR(100),
  INTERNALERROR(100),
  NOTALLOWED(100),
  NOTFOUND(100),
  INVALIDPAYLOAD(100),
  DEVICEDISCONNECTED(100),
  UNKNOWNCOMMAND(100),
  REJECTED(100),
  BUSY(100),
  NOTACTIVATED(100),
  UNKNOWN(-1);

  public final int commandStateOrder;

  CommandState(int order) {
    commandStateOrder = order;
  }

  public int getOrder() {
    return commandStateOrder;
  }

  /**
   * Example: RECEIVED (10) can follow SENT (5), but BUSY cannot follow DONE because 100 > 100 is
   * false, and UNKNOWN can follow no state.
   */
  public boolean canTransitionFrom(CommandState precedingState) {
    return commandStateOrder > precedingState.getOrder();
  }

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static CommandState fromString(String value) {
    try {
      // Matching is exact and case-sensitive; a null value raises a NullPointerException, which is
      // not caught.
      return CommandState.valueOf(value);
    } catch (IllegalArgumentException e) {
      return CommandState.UNKNOWN;
    }
  }

}
