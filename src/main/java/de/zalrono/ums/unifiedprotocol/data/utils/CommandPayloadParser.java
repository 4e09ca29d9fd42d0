/*
 * Splits a byte stream of repeated records into SinglePayLoad entries. Each record is a JSON
 * header object that declares a length, followed by exactly that many raw data bytes. The next
 * header must start right after the data, or the data must end the stream. parse pulls out one
 * brace-balanced header and returns the offset after it. parseSinglePayload then reads the
 * header's length, checks the bounds, copies the data and moves on to the next record.
 */
package de.zalrono.ums.unifiedprotocol.data.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.ums.unifiedprotocol.data.utils.payload.PayloadDef;
import de.zalrono.ums.unifiedprotocol.data.utils.payload.SinglePayLoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandPayloadParser {
    private static final Logger log = LoggerFactory.getLogger(CommandPayloadParser.class);
    /**
     * Uses its own mapper that shares none of CommandPayloadJSONUtil's settings; only unknown enum
     * values are mapped to their default constant.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true);

    private CommandPayloadParser() {
    }

    public static List<SinglePayLoad> parsePayload(byte[] payload) throws PayloadJsonParserException {
        return parseSinglePayload(payload);
    }

    private static List<SinglePayLoad> parseSinglePayload(byte[] payload) throws PayloadJsonParserException {
        List<SinglePayLoad> singlePayLoadList = new ArrayList<>();
        int offset = 0;
        if (payload != null) {
          while (payload.length > offset) {
              StringBuilder jsonPayload = new StringBuilder();
              offset = parse(jsonPayload, payload, offset);
              // An empty header means no '{' is left in the rest of the stream. In that case an
              // empty list is returned and any records already parsed are dropped.
              if (jsonPayload.length() == 0) {
                  log.error("Missing JSON payload!");
                  return Arrays.asList();
              }
              try {
                  PayloadDef payloadDef = mapper.readValue(jsonPayload.toString(), PayloadDef.class);

                  int payloadLength = payloadDef.getLength();
                  // Keeps the arraycopy below inside the array; a negative length or one that runs
                  // past the end is rejected.
                  if (payloadLength < 0 || payloadLength > payload.length - offset) {
                      log.error("No valid device octet stream");
                      throw new PayloadJsonParserException("Error in JSON Parsing!");
                  }
                  int payloadOffset = offset + payloadLength;
                  // Example: a 12-byte header declaring length 3 puts payloadOffset at 15. The
                  // record is accepted only if byte 15 is '{' or the stream is exactly 15 bytes
                  // long.
                  if ((payloadOffset == payload.length) || ((payloadOffset < payload.length) && (char)payload[payloadOffset] == '{')) {
                      byte[] singlePayloadBytes = new byte[payloadLength];
                      System.arraycopy(payload, offset, singlePayloadBytes, 0, payloadLength);
                      SinglePayLoad singlePayLoad = new SinglePayLoad(payloadDef, singlePayloadBytes);
                      singlePayLoadList.add(singlePayLoad);
                      offset = payloadOffset;
                  } else {
                      log.error("No valid device octet stream");
                      throw new PayloadJsonParserException("Error in JSON Parsing!");
                  }
              } catch (JsonProcessingException e) {
                  log.error("Could not parse JSON payload!");
                  log.error(e.getMessage(), e);
                  throw new PayloadJsonParserException("Error in JSON Parsing!");
              }
              catch (PayloadJsonParserException e) {
                  throw e;
              }
              catch (Exception ex) {
                  log.error(ex.getMessage(), ex);
              }
            }
        }
        return singlePayLoadList;
    }

    /**
     * Bytes before the first '{' are skipped. From there, each byte is appended while the brace
     * count is positive. The method returns as soon as the count drops back to zero, with the
     * closing '}' appended. Braces inside string values are counted too.
     */
    public static int parse(StringBuilder jsonPayload, byte[] payloadData, int offset) {
        int bracketCount = 0;
        while (payloadData.length > offset) {
            char c = (char) payloadData[offset++];
            if (c == '{') bracketCount++;
            if (c == '}') {
                bracketCount--;
                if (bracketCount == 0) {
                    jsonPayload.append(c);
                    return offset;
                }
            }
            if (bracketCount > 0) {
                jsonPayload.append(c);
            }
        }
        // The end of the array was reached without a balanced close. Whatever was collected is
        // left in jsonPayload.
        return offset;
    }
}
