/*
 * Lists four ownership types, with ANY as one of the choices.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

public enum WS1OwnershipType {
    CORPORATE_DEDICATED,
    EMPLOYEE_OWNED,
    CORPORATE_SHARED,
    /**
     * Declaration order fixes ordinal(), so ANY is 3.
     */
    ANY
}
