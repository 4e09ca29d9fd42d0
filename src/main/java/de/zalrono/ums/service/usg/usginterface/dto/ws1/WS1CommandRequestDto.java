/*
 * Mutable holder for a single download URL string, set through the constructor or the setter.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

public class WS1CommandRequestDto {
    private String tempFileDownloadUrl;

    public WS1CommandRequestDto(String tempFileDownloadUrl){
        this.tempFileDownloadUrl = tempFileDownloadUrl;
    }

    /**
     * The no-argument constructor leaves the URL null until the setter is called.
     */
    public WS1CommandRequestDto(){}

    public String getTempFileDownloadUrl() {
        return this.tempFileDownloadUrl;
    }

    public void setTempFileDownloadUrl(String tempFileDownloadUrl) {
        this.tempFileDownloadUrl = tempFileDownloadUrl;
    }
}
