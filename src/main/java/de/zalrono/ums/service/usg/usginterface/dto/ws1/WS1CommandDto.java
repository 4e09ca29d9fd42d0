/*
 * Jackson-mapped response envelope that carries status codes and a message as strings, along with
 * the nested command object.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class WS1CommandDto {

    /**
     * Because this is a String, Jackson also accepts a numeric JSON value here.
     */
    @JsonProperty(value = "http_status")
    private String httpStatus;

    @JsonProperty(value = "proxy_status_code")
    private String proxyStatusCode;

    @JsonProperty(value = "message")
    private String message;

    @JsonProperty(value = "command")
    private WS1Command command;
}
