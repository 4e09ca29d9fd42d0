/*
 * Carries a command id, a command name and an optional JSON payload, plus a response string. Both
 * argument constructors null-check id and name through Lombok and throw NullPointerException on
 * null, and the two-argument form leaves jsonData null.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import lombok.NonNull;

/**
 * UMS used this to send commands to USG and/or the ICG. Further functions are also processed using this format.
 */
public class CommandIcgCanceledDto {

    private String commandId;
    private String commandName;
    private String jsonData;
    private String response;

    public CommandIcgCanceledDto() {}

    public CommandIcgCanceledDto(@NonNull String commandId, @NonNull String commandName, String jsonData) {
        this.commandId = commandId;
        this.commandName = commandName;
        this.jsonData = jsonData;
    }


    public CommandIcgCanceledDto(@NonNull String commandId, @NonNull String commandName) {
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

    /**
     * The response stays null until this is called, because no constructor fills it.
     */
    public void setResponse(String response){this.response = response;}

    public String getResponse() {
        return response;
    }
}
