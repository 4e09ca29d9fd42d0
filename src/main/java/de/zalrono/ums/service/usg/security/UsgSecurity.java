package de.zalrono.ums.service.usg.security;

/*Marker-Interface for security related beans.
* */
public interface UsgSecurity {
}
