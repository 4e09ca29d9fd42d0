/*
 * Holds one EST request body as a string; Lombok generates the accessors, equals, hashCode,
 * toString and both constructors.
 */
package de.zalrono.ums.service.deviceconnector.est.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An EST request body (the certificate request sent by the device), handed on to the UMS.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EstCommandDTO {

    private String data;
}
