/*
 * Holds a dotted three-part agent version and compares two versions field by field: major first,
 * then minor, then patch.
 */
package de.zalrono.ums.service.usg.usginterface.data;

import java.util.StringTokenizer;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RmAgentVersion {

    private int majorVersion;
    private int minorVersion;
    private int patchNumber;

    /**
     * Missing parts stay 0, so "3.2" gives 3.2.0; empty tokens are skipped, so "1..2" gives 1.2.0;
     * tokens after the third are ignored and a non-numeric part throws NumberFormatException.
     */
    public RmAgentVersion(String version) {

        StringTokenizer tokenizer = new StringTokenizer(version, ".");
        if (tokenizer.hasMoreTokens()) {
            majorVersion = Integer.parseInt(tokenizer.nextToken());
        }
        if (tokenizer.hasMoreTokens()) {
            minorVersion = Integer.parseInt(tokenizer.nextToken());
        }
        if (tokenizer.hasMoreTokens()) {
            patchNumber = Integer.parseInt(tokenizer.nextToken());
        }
    }

    // True if the given version is at least this version.
    public boolean isLessOrEqualTo(RmAgentVersion version) {
        if (version.getMajorVersion() != majorVersion) {
            return version.getMajorVersion() > majorVersion;
        }
        if (version.getMinorVersion() != minorVersion) {
            return version.getMinorVersion() > minorVersion;
        }
        // Only reached when major and minor match, so with this at 1.4.2 the argument 1.4.2
        // returns true and 1.4.1 returns false.
        return version.getPatchNumber() >= patchNumber;
    }
}
