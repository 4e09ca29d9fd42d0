/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The SHA-1 fingerprints (hex) of revoked certificates. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UsgCertFingerprintDto {

    private List<String> revokedCertFingerprints;
}
