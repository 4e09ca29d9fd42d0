/*
 * Wraps a single content string, which the no-argument constructor leaves null.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

/**
 * Just store strings
 */
public class DevelopDto {
    private String content;

    public DevelopDto(String content) {
        this.content = content;
    }

    public DevelopDto() {
    }

    public String getContent() {
        return content;
    }
}
