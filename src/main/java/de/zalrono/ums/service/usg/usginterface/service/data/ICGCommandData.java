/*
 * Holds only the reason text, which may be null; Lombok generates the accessors and both
 * constructors.
 */
package de.zalrono.ums.service.usg.usginterface.service.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data of a command that the gateway answers itself, such as the reason it was canceled.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ICGCommandData {

    private String reason;
}
