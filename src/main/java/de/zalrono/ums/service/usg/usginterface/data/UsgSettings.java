/*
 * Serializable settings record holding an id and a maxIcgConnections limit, with accessors
 * generated by Lombok.
 */
package de.zalrono.ums.service.usg.usginterface.data;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class UsgSettings implements Serializable {

    private String id;
    private int maxIcgConnections;
}
