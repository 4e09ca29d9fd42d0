/*
 * Holds one parsed record from the stream: its JSON header and the raw bytes that follow it.
 */
package de.zalrono.ums.unifiedprotocol.data.utils.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public class SinglePayLoad {
    private PayloadDef payloadDef;
    /**
     * Exactly the header's declared length of bytes, copied out of the stream.
     */
    private byte[] data;
}
