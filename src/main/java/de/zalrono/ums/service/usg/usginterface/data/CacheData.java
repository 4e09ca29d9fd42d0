/*
 * Serializable base holding an id and a raw byte payload; Lombok generates accessors, equality and
 * both constructors.
 */
package de.zalrono.ums.service.usg.usginterface.data;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class CacheData implements Serializable {

    private String id;
    private byte[] data;
}
