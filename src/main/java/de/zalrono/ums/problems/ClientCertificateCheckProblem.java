/*
 * Builds an HTTP problem detail for a failed client certificate check, with a fixed type and
 * title, the given status and message, and the unit id stored as property "unitid".
 */
package de.zalrono.ums.problems;

import jakarta.annotation.Nullable;

import java.net.URI;

import org.springframework.http.ProblemDetail;

public class ClientCertificateCheckProblem extends ProblemDetail{
    private static final String UNIT_ID = "unitid";
    public static final URI TYPE = URI.create("https://example.org/check-client-cert");
    private final String title="Client Certificate Check Error";
    private  int status;
    private  String detail;

    /**
     * The overriding getters return these fields instead of the superclass values.
     */
    public ClientCertificateCheckProblem(String unitId, int state,String message) {
        this.status=state;
        this.detail=message;
        this.setProperty(UNIT_ID, unitId);
    }

    /**
     * Returns the property key, not a unit id.
     */
    public static String getUnitId() {
        return UNIT_ID;
    }

    public URI getType() {
        return TYPE;
    }

    public @Nullable String getTitle() {
        return title;
    }

    public @Nullable int getStatus() {
        return status;
    }

    public @Nullable String getDetail() {
        return detail;
    }
}
