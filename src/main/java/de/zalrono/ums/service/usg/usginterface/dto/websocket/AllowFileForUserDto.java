package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import de.zalrono.ums.service.usg.usginterface.utils.FileDtoId;

/**
 * UMS sends event to notify USG that the file or directory belonging to the user can be started or transferred.
 */
public class AllowFileForUserDto extends AbstractFileDto {

    public AllowFileForUserDto() {
    }

    public AllowFileForUserDto(String user, String fileId) {
        super(user, fileId);
    }

    /**
     * The fixed type id "allow_file" is set by the base constructor on every instance, including
     * no-argument ones.
     */
    @Override
    protected void initFileDtoId() {
        setFileDtoId(FileDtoId.ALLOW_FILE);
    }
}
