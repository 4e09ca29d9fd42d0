/*
 * Spring component collecting USG runtime stats: Lombok generates the accessors, injected
 * properties supply version and build date, and after injection init reads the Linux OS name.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import de.zalrono.ums.service.usg.usginterface.utils.LinuxOsInfoUtils;

import jakarta.annotation.PostConstruct;

import java.sql.Timestamp;
import java.util.Set;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class USGStats {
    private Timestamp timestamp;
    private int completedMessages = 0;
    private Set<String> connectedThinClientUsers;

    /**
     * Uses the default after the colon when no version property is set.
     */
    @Value("${version:1.99.100}")
    private String version;

    @Value("${build.date}")
    private String buildDate;

    private String osName;

    @PostConstruct
    public void init() {
        osName = LinuxOsInfoUtils.getLinuxOsName();
    }

    public void increaseCompletedMessages(){
        this.completedMessages++;
    }

}
