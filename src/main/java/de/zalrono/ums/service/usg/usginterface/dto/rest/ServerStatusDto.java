/*
 * Spring component that records its creation time once, right after construction, and exposes it
 * to JSON only as an ISO local date-time string.
 */
package de.zalrono.ums.service.usg.usginterface.dto.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Component;

@Component
public class ServerStatusDto {

    @JsonProperty("startUpTime")
    private String startUpTime;

    @JsonIgnore
    private DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    /**
     * Runs once after injection, so the value stays fixed for the life of the bean; it carries no
     * zone or offset.
     */
    @PostConstruct
    public void init() {
        LocalDateTime now = LocalDateTime.now();
        startUpTime = now.format(formatter);
    }

}
