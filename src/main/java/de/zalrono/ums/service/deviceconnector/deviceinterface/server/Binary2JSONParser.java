/*
 * Extracts one brace-delimited JSON object from bytes, and the extraction can run over several
 * buffers in a row.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import java.nio.ByteBuffer;

/**
 * Deals with parsing JSON document from in a ByteBuffer
 *
 */
public class Binary2JSONParser {
	
	/**
	 * Appends from the first '{' until depth returns to zero, then returns 0 and leaves later
	 * bytes unread; otherwise returns the open depth for the next buffer. Example: "x{a}y" appends
	 * "{a}" and stops before y, while "{a" returns 1.
	 */
	public static int parse( StringBuilder commandHeaderJson, ByteBuffer inputByteBuffer, int remainingBrackets ) {
		int bracketCount = remainingBrackets;
		
		while ( inputByteBuffer.hasRemaining() ) {
			char c = (char) inputByteBuffer.get();
			
			if ( c == '{' ) {
				bracketCount += 1;
			}
			
			if ( c == '}' ) {
				bracketCount -= 1;
				if ( bracketCount == 0) {
					commandHeaderJson.append(c);
					return 0;
				}
			}

			if ( bracketCount > 0 ) {
				commandHeaderJson.append(c);
			}
		}
		return bracketCount;
	}
	
	private static byte [] getByteArrayRemaining( ByteBuffer buffer ) {
		byte [] bytesArray = new byte[ buffer.remaining() ];
		buffer.get( bytesArray, 0, bytesArray.length );
		return bytesArray;
	}
	
	public static String parse( ByteBuffer bytes ) {
		StringBuilder jsonPayload = new StringBuilder();
        parse(jsonPayload, bytes, 0);

		return jsonPayload.toString();
	}
}
