/*
 * Lists user administration commands, each paired with a hyphenated command name that same-package
 * code reads through getCommandName.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

public enum UserAdminCommandId {

  INVALID("invalid-command"),
  REMOVE_USERS("remove-users"),
  UPLOAD_USERS("upload-users"),
  UPLOAD_USERS_HASHED("upload-users-hashed"),
  LOGOUT_USERS("logout-users");

  private String commandName;

  UserAdminCommandId(String commandName) {
    this.commandName = commandName;
  }

  String getCommandName() {
    return commandName;
  }
}
