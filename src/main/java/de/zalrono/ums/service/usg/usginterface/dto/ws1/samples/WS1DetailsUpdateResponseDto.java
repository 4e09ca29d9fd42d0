/*
 * Collects the HTTP status of each details update, keyed by WS1 UUID, in one map that Lombok
 * exposes through accessors and constructors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpStatusCode;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WS1DetailsUpdateResponseDto {

    // WS1 UUID associated with HttpStatusCode
    private Map<String, HttpStatusCode> updateStatusMap = new HashMap<>();

    public void addResponse(String uuid, HttpStatusCode status) {
        // A repeated UUID overwrites its earlier status, so only the latest is kept.
        updateStatusMap.put(uuid, status);
    }

}
