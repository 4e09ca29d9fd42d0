/*
 * Carries six custom USG STOMP headers as strings: protocol version, creation time, recipient,
 * origin, endpoint and USG id. It converts them to and from the Spring STOMP types. Outgoing
 * headers are built from an origin, recipient, MessageSubType and MessageProtocolVersion, then
 * emitted by mapToStompHeaders or mapToMap. Incoming headers are read back from a
 * StompHeaderAccessor or StompHeaders, taking the first value of each header. Only recipient and
 * endpoint can change after construction.
 */
package de.zalrono.ums.service.usg.usginterface.messages;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.simp.stomp.StompHeaders;

public class UsgStompHeaders {

    private static final Logger LOGGER = LoggerFactory.getLogger(UsgStompHeaders.class);

    /**
     * These keys name both the headers read by the two extract methods and the entries written by
     * mapToMap and mapToStompHeaders, so changing a key changes the header names in both
     * directions.
     */
    public static final String HEADER_KEY_VERSION = "usgVersion";
    public static final String HEADER_KEY_DATE_CREATED = "dateCreated";
    public static final String HEADER_KEY_RECIPIENT = "recipient";
    public static final String HEADER_KEY_ORIGIN = "origin";
    public static final String HEADER_KEY_ENDPOINT = "endpoint";
    public static final String HEADER_KEY_USGID = "usgId";

    private String usgVersion;
    private String dateCreated;
    private String recipient;
    private String origin;
    private String endpoint;
    private String usgId;

    /**
     * Creates a StompHeaders
     *
     * @param origin
     * @param recipient
     * @param messageSubType
     * @param messageProtocolVersion
     */
    public UsgStompHeaders(@NonNull final String origin, final String recipient, final MessageSubType messageSubType,
                           @NonNull final MessageProtocolVersion messageProtocolVersion) {
        // Creation time as milliseconds timestamp
        dateCreated = String.valueOf(new Date().getTime());

        // A null messageSubType fails here with NullPointerException, since getEndPointBasedOnType
        // dereferences it. Lombok's @NonNull checks origin and messageProtocolVersion on entry,
        // while recipient may stay null and usgId is left null.
        endpoint = MessageSubType.getEndPointBasedOnType(messageSubType);
        this.origin = origin;
        this.recipient = recipient;
        this.usgVersion = messageProtocolVersion.getVersionText();
    }

    public UsgStompHeaders(final String origin, final String recipient, final MessageSubType messageSubType,
                           final MessageProtocolVersion messageProtocolVersion, @NonNull final String usgId) {
        // Runs the four-argument constructor first, so dateCreated is stamped there and usgId is
        // the only extra field. Lombok rejects a null usgId, and the delegated checks still apply.
        this(origin, recipient, messageSubType, messageProtocolVersion);
        this.usgId = usgId;
    }

    /**
     * Reads each field from the native headers of an incoming frame, and a missing header gives
     * null. Recipient and usgId fall back to an empty string instead, and usgId comes from the
     * argument rather than from a header.
     */
    public UsgStompHeaders(@NonNull final StompHeaderAccessor stompHeaderAccessor, final String usgId) {
        dateCreated = extractNativeHeader(stompHeaderAccessor, HEADER_KEY_DATE_CREATED);
        endpoint = extractNativeHeader(stompHeaderAccessor, HEADER_KEY_ENDPOINT);
        origin = extractNativeHeader(stompHeaderAccessor, HEADER_KEY_ORIGIN);
        // The recipient header is extracted twice, once for the null test and once for the value;
        // both reads return the same first value.
        recipient = extractNativeHeader(stompHeaderAccessor, HEADER_KEY_RECIPIENT) == null ? ""
                : extractNativeHeader(stompHeaderAccessor, HEADER_KEY_RECIPIENT);
        usgVersion = extractNativeHeader(stompHeaderAccessor, HEADER_KEY_VERSION);
        this.usgId = usgId == null ? "" : usgId;
    }

    /**
     * Same mapping as the accessor constructor, but from a StompHeaders map, with usgId taken from
     * its own header and defaulting to an empty string when that header is absent.
     */
    public UsgStompHeaders(final StompHeaders stompHeader) {
        dateCreated = extractStompHeader(stompHeader, HEADER_KEY_DATE_CREATED);
        endpoint = extractStompHeader(stompHeader, HEADER_KEY_ENDPOINT);
        origin = extractStompHeader(stompHeader, HEADER_KEY_ORIGIN);
        recipient = extractStompHeader(stompHeader, HEADER_KEY_RECIPIENT) == null ? ""
                : extractStompHeader(stompHeader, HEADER_KEY_RECIPIENT);
        usgVersion = extractStompHeader(stompHeader, HEADER_KEY_VERSION);
        usgId = extractStompHeader(stompHeader, HEADER_KEY_USGID) == null ? ""
                : extractStompHeader(stompHeader, HEADER_KEY_USGID);
    }

    public String getUsgVersion() {
        return usgVersion;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getOrigin() {
        return origin;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getUsgId() {
        return usgId;
    }

    public void setRecipient(final String recipient) {
        this.recipient = recipient;
    }

    public void setEndpoint(final String endpoint) {
        this.endpoint = endpoint;
    }


    /**
     * Builds a fresh HashMap with all six keys, keeping null values for unset fields, for example
     * usgId after the four-argument constructor.
     */
    public Map<String, Object> mapToMap() {
        final Map<String, Object> result = new HashMap<>();
        result.put(HEADER_KEY_VERSION, getUsgVersion());
        result.put(HEADER_KEY_DATE_CREATED, getDateCreated());
        result.put(HEADER_KEY_RECIPIENT, getRecipient());
        result.put(HEADER_KEY_ORIGIN, getOrigin());
        result.put(HEADER_KEY_ENDPOINT, getEndpoint());
        result.put(HEADER_KEY_USGID, getUsgId());
        return result;
    }

    /**
     * Create new StompHeaders from current USG Headers.
     *
     * @param websocketUrl The websocket URI
     * @return A StompHeaders
     */
    public StompHeaders mapToStompHeaders(@NonNull final String websocketUrl) {
        // StompHeaders stores a list per key, so each field is wrapped as a one-element list
        // before put. The content type is always application/octet-stream and the destination is
        // the given URL.
        final StompHeaders headers = new StompHeaders();

        final MediaType contentType = MediaType.APPLICATION_OCTET_STREAM;
        final List<String> version = Stream.of(getUsgVersion()).collect(Collectors.toList());
        final List<String> dateCreated = Stream.of(getDateCreated()).collect(Collectors.toList());
        final List<String> recipient = Stream.of(getRecipient()).collect(Collectors.toList());
        final List<String> origin = Stream.of(getOrigin()).collect(Collectors.toList());
        final List<String> endpoint = Stream.of(getEndpoint()).collect(Collectors.toList());
        final List<String> usgId = Stream.of(getUsgId()).collect(Collectors.toList());

        headers.setContentType(contentType);
        LOGGER.trace("set websocket header 'content-type' with value: '{}'.", contentType);

        headers.setDestination(websocketUrl);
        LOGGER.trace("set websocket header 'destination' with value: '{}'.", websocketUrl);

        headers.put(HEADER_KEY_VERSION, version);
        LOGGER.trace("set websocket header 'usgVersion' with value: '{}'.", version);

        headers.put(HEADER_KEY_DATE_CREATED, dateCreated);
        LOGGER.trace("set websocket header 'dateCreated' with value: '{}'.", dateCreated);

        headers.put(HEADER_KEY_RECIPIENT, recipient);
        LOGGER.trace("set websocket header 'recipient' with value: '{}'.", recipient);

        headers.put(HEADER_KEY_ORIGIN, origin);
        LOGGER.trace("set websocket header 'origin' with value: '{}'.", origin);

        headers.put(HEADER_KEY_ENDPOINT, endpoint);
        LOGGER.trace("set websocket header 'endpoint' with value: '{}'.", endpoint);

        headers.put(HEADER_KEY_USGID, usgId);
        LOGGER.trace("set websocket header 'usgId' with value: '{}'.", usgId);

        return headers;
    }

    /**
     * Returns the first value of a native header, or null in three cases: the key is null or empty
     * (logged as an error), the header is absent (logged at trace), or its value list is empty.
     */
    private static String extractNativeHeader(final StompHeaderAccessor stompHeaderAccessor, final String headerKey) {
        String result = null;
        if (headerKey != null && !headerKey.isEmpty()) {
            // from the list of headers with the given name get the first one with findFirst()
            if (stompHeaderAccessor.containsNativeHeader(headerKey)) {
                result = stompHeaderAccessor.getNativeHeader(headerKey).stream().findFirst().orElse(null);
            } else {
                LOGGER.trace("StompHeader does not contain 'headerKey' : '{}'.", headerKey);
            }
        } else {
            LOGGER.error("HeaderKey is null or empty.");
        }
        return result;
    }

    /**
     * Same lookup as extractNativeHeader but on a StompHeaders map: containsKey guards the get,
     * and findFirst picks the first of repeated values, so ["2","3"] gives "2".
     */
    private static String extractStompHeader(final StompHeaders stompHeader, final String headerKey) {
        String result = null;
        if (headerKey != null && !headerKey.isEmpty()) {
            if (stompHeader.containsKey(headerKey)) {
                result = stompHeader.get(headerKey).stream().findFirst().orElse(null);
            } else {
                LOGGER.trace("StompHeader does not contain 'headerKey' : '{}'.", headerKey);
            }
        } else {
            LOGGER.error("HeaderKey is null or empty.");
        }
        return result;
    }

}
