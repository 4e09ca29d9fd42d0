package de.zalrono.ums.service.usg.management.controller;

/**
 * Class that defines all REST URI values
 */
public class RestUriConstants {

    private RestUriConstants() {
        // private constructor to avoid instantiation
    }

    /**
     * Both paths share the /icg/management prefix that the websocket endpoint also uses.
     */
    public static final String MANAGEMENT_WS_CONNECTION_STATE = "/icg/management/connectionstate";

    public static final String USG_JOB_STATUS = "/icg/management/jobstatus";
}
