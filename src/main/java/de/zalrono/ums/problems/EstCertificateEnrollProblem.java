/*
 * Builds an HTTP problem detail for a failed EST certificate enrollment, with a fixed type and
 * title, the given status and message, and the unit id stored as property "unitId".
 */
package de.zalrono.ums.problems;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.ProblemDetail;

public class EstCertificateEnrollProblem extends ProblemDetail {
    private static final String UNIT_ID = "unitId";
    public static final URI TYPE = URI.create("https://example.org/est-error");
    private static final String TITLE = "EST Enroll Certificate Error";
    private int status;
    private String detail;

    private Map<String,Object> parameters=new HashMap<>();


    /**
     * Status and detail live in this class's own fields, and the getters below return them instead
     * of the superclass values.
     */
    public EstCertificateEnrollProblem(String unitId, int state,String message) {
        this.status = state;
        this.detail = message;
        this.setProperty(UNIT_ID, unitId);
    }

    /**
     * Returns the key "unitId", which differs in case from the client certificate problem's
     * "unitid".
     */
    public static String getUnitId() {
        return UNIT_ID;
    }

    public URI getType() {
        return TYPE;
    }

    public @Nullable String getTitle() {
        return TITLE;
    }

    public @Nullable int getStatus() {
        return status;
    }

    public @Nullable String getDetail() {
        return detail;
    }

}
