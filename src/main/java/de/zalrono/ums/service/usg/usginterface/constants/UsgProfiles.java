/*
 * Names eight run profiles as enum constants in lowercase form.
 */
package de.zalrono.ums.service.usg.usginterface.constants;

public enum UsgProfiles {
    dev,
    prod_no_ssl,
    prod,
    test,
    local_integration,
    continuous_integration,
    local_ssl,
    development_integration
    ;

}
