/*
 * Static helpers for a servlet-based service. Two of them build URLs from the request's local
 * scheme, host name and port, with the context and servlet paths and a resource appended. The
 * others inspect file names: one pulls a yyyy-MM-dd date out as epoch milliseconds, and two test
 * names against fixed log-file name patterns.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class UsgServerUtils {

    private final static Logger LOGGER = LoggerFactory.getLogger(UsgServerUtils.class);

    /**
     * Pieces are appended in this order: base address, context path, servlet path plus "/",
     * resourcePath, "/", resourceName. A context or servlet path without text is left out; the
     * context path gets a "/" of its own only when no servlet path (which starts with one) follows.
     */
    public static String createdResourceUrl(HttpServletRequest request, String resourcePath, String resourceName) {
        StringBuilder builder = getBaseAddress(request);
        String contextPath = request.getContextPath();
        if (StringUtils.hasText(contextPath)) {
            builder.append(request.getContextPath());
            if (!StringUtils.hasText(request.getServletPath())) {
                builder.append("/");
            }
        }
        String servletPath = request.getServletPath();
        if (StringUtils.hasText(servletPath)) {
            builder.append(request.getServletPath());
            builder.append("/");
        }
        builder.append(resourcePath);
        builder.append("/");
        builder.append(resourceName);
        return builder.toString();
    }

    /**
     * Uses the local name and port of the interface that received the request, not a Host header
     * the client sent.
     */
    private static StringBuilder getBaseAddress(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        builder.append(request.getScheme());
        builder.append("://");
        builder.append(request.getLocalName());
        builder.append(":");
        builder.append(request.getLocalPort());
        return builder;
    }

    public static String createIOSAppResourceUrl(HttpServletRequest request) {
        return getBaseAddress(request).toString();
    }

    public static Long extractDateAsLongFromFile(File file) {
        Long result = -1L;
        String fileName = file.getName();
        // matches() must cover the whole name. Because the leading ".*" is greedy, a name holding
        // several dates yields the last one.
        Matcher matcher = Pattern.compile(".*([0-9]{4}[-]{1}[0-9]{2}[-]{1}[0-9]{2}){1}.*").matcher(fileName);
        String extractedDate = "";
        if (matcher.matches()) {
            try {
                extractedDate = matcher.group(1);
            } catch (Exception e) {
                LOGGER.trace("Failed to extract date as String from file name '{}'", fileName);
            }
        }
        if (!extractedDate.isEmpty()) {
            // The parsed value is midnight in the JVM default time zone. SimpleDateFormat is
            // lenient by default, so a month of 13 rolls into the next year instead of failing.
            // Any failure leaves the result at -1.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date parsedDate = sdf.parse(extractedDate);
                if (parsedDate != null) {
                    result = parsedDate.getTime();
                }
            } catch (ParseException e) {
                LOGGER.trace("Failed to parse extracted date '{}' from file name '{}'.", extractedDate, fileName);
            }
        }
        return result;
    }

    public static boolean matchLogPattern(File file) {
        String fileName = file.getName();

        // Each matcher must cover the whole name. The dots are unescaped, so they accept any
        // character in those positions. The dated usg and usg-err forms need a separator and one
        // digit after the date; the communication and device-auth forms end the date directly
        // before ".log.gz".
        Matcher usgLogMatcher = Pattern.compile("(usg.log){1}").matcher(fileName);
        Matcher usgLogMatcherWithDate = Pattern.compile("(usg.){1}([0-9]{4}[-]{1}[0-9]{2}[-]{1}[0-9]{2}(.)[0-9]{1}){1}(.log.gz){1}").matcher(fileName);

        Matcher usgErrorLogMatcher = Pattern.compile("(usg-err.log){1}").matcher(fileName);
        Matcher usgErrorLogMatcherWithDate = Pattern.compile("(usg-err.){1}([0-9]{4}[-]{1}[0-9]{2}[-]{1}[0-9]{2}(.)[0-9]{1}){1}(.log.gz){1}").matcher(fileName);

        Matcher communicationLogMatcher = Pattern.compile("(communication.log){1}").matcher(fileName);
        Matcher communicationLogMatcherWithDate = Pattern.compile("(communication.){1}([0-9]{4}[-]{1}[0-9]{2}[-]{1}[0-9]{2}){1}(.log.gz){1}").matcher(fileName);

        Matcher deviceAuthLogMatcher = Pattern.compile("(device-auth.log){1}").matcher(fileName);
        Matcher deviceAuthLogMatcherWithDate = Pattern.compile("(device-auth.){1}([0-9]{4}[-]{1}[0-9]{2}[-]{1}[0-9]{2}){1}(.log.gz){1}").matcher(fileName);

        return usgLogMatcher.matches() || usgLogMatcherWithDate.matches()
                || usgErrorLogMatcher.matches() || usgErrorLogMatcherWithDate.matches()
                || communicationLogMatcher.matches() || communicationLogMatcherWithDate.matches()
                || deviceAuthLogMatcher.matches() || deviceAuthLogMatcherWithDate.matches();
    }

    public static boolean matchAccessLogPattern(File file) {
        String fileName = file.getName();
        // Accepts names such as access_log. followed by a yyyy-MM-dd date and ".log", with nothing
        // before or after.
        Matcher accessLogMatcher = Pattern.compile("(access_log.){1}([0-9]{4}[-]{1}[0-9]{2}[-]{1}[0-9]{2}){1}(.log){1}").matcher(fileName);
        return accessLogMatcher.matches();
    }
}
