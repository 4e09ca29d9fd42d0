/*
 * Stand-in for the maker's unified-logging API (de.zalrono.unifiedlogging.api), which no public
 * registry serves: only the members that this program calls.
 */
package de.zalrono.unifiedlogging.api.dto;

import de.zalrono.unifiedlogging.api.common.LogMessageAffectedObjectType;
import de.zalrono.unifiedlogging.api.common.LogMessageCategory;
import de.zalrono.unifiedlogging.api.common.LogMessageOrigin;
import de.zalrono.unifiedlogging.api.common.LogMessageSeverity;
import java.time.LocalDateTime;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One log record for unified logging. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateLogMessageDto {

    private LocalDateTime logTime;
    private LogMessageSeverity severity;
    private LogMessageCategory category;
    private String action;
    private String affectedObjectId;
    private LogMessageAffectedObjectType affectedObjectType;
    private String affectedObjectName;
    private String message;
    private LogMessageOrigin origin;
    private String processIdentifier;
}
