package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import de.zalrono.ums.service.usg.usginterface.utils.FileDtoId;

/**
 * Used as response object to the request sent from the USG to check the permission status of a file or directory
 */
public class FilePermissionCheckDto extends AbstractFileDto {

    /**
     * Separate from the base type id "file_permission_check"; the no-argument constructor leaves
     * it null.
     */
    private String id;
    private boolean allowed;

    public FilePermissionCheckDto() {
    }

    /**
     * Defaults allowed to false, so only the four-argument constructor can make it true.
     */
    public FilePermissionCheckDto(String id, String user, String fileId) {
        this(id, user, fileId, false);
    }

    public FilePermissionCheckDto(String id, String user, String fileId, boolean allowed) {
        super(user, fileId);
        this.id = id;
        this.allowed = allowed;
    }

    public boolean isAllowed() {
        return allowed;
    }


    public String getId() {
        return id;
    }

    @Override
    protected void initFileDtoId() {
        setFileDtoId(FileDtoId.FILE_PERMISSION_CHECK);
    }
}
