package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import lombok.NonNull;

/**
 * UMS used this to send commands to USG and/or the ICG. Further functions are also processed using this format.
 */
public class CommandDto {

    private String commandId;
    private String commandName;
    private String jsonData;

    public CommandDto() {}

    public CommandDto(@NonNull String commandId, @NonNull String commandName, String jsonData) {
        this.commandId = commandId;
        this.commandName = commandName;
        this.jsonData = jsonData;
    }


    /**
     * Same null checks; jsonData stays null until setJsonData is called.
     */
    public CommandDto(@NonNull String commandId, @NonNull String commandName) {
        this.commandId = commandId;
        this.commandName = commandName;
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
