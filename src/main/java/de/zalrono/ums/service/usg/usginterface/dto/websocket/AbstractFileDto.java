/*
 * Base for file DTOs: both constructors first call initFileDtoId so each subclass stamps its own
 * fixed file DTO id, then the two-argument form stores user and path id.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

/**
 * Base class for file permission check DTOs.
 */
public abstract class AbstractFileDto {
    private String fileDtoId;
    private String user;
    private String fileId;

    AbstractFileDto() {
        // Runs before subclass field initializers, so implementations may only call setFileDtoId
        // with a fixed value.
        initFileDtoId();
    }

    AbstractFileDto(String user, String pathId) {
        initFileDtoId();
        this.user = user;
        this.fileId = pathId;
    }

    protected abstract void initFileDtoId();

    public String getUser() {
        return user;
    }

    public String getFileId() {
        return fileId;
    }

    void setFileDtoId(String fileDtoId) {
        this.fileDtoId = fileDtoId;
    }

    public String getFileDtoId() {
        return fileDtoId;
    }
}
