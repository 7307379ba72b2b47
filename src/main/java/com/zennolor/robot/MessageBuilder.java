package com.zennolor.robot;

import android.content.Intent;

import com.zennolor.robot.log.Logger;

/**
 * Builds strings for the link. Every message starts with a flag char and ends with ACK_FLAG. Array
 * values are separated by DELIMITER.
 */
public class MessageBuilder {
	
	public static final String TAG = "MessageBuilder";
	
	/**
	 * Special character that separates data values i.e. Array values in a string
	 */
	public static final char DELIMITER = ';';
	
	public static final char ARDUINO_MSG_FLAG = (char)0x12;
	
	public static final char ALIVE_FLAG = (char)0x11;
	
	public static final char FLUSH_FLAG = (char)0x1B;

	/**
	 * Flag that terminates every built message
	 */
	public static final char ACK_FLAG = (char)0x13;
	
	
	/**
	 * Two chars only: ALIVE_FLAG then ACK_FLAG, with no data between them.
	 */
	public static final String ALIVE_MSG = "" + ALIVE_FLAG + ACK_FLAG;


	/**
	 * Gets the (String) message that contains the data
	 * @param i Intent carrying the data type, flag and data extras
	 * @return String Message 
	 */
	public static String getMessage(Intent i) {
		String message = null;

		// A missing type extra yields -1, and the method returns null without building anything.
		int type = i.getIntExtra("amarino.intent.extra.DATA_TYPE", -1);
		
		if(type == -1) {
			Logger.d(TAG, "EXTRA_DATA_TYPE not found");
			return message;
		}

		char flag = i.getCharExtra("amarino.intent.extra.FLAG", '-');
		
		if(flag == -1) {
			Logger.d(TAG, "EXTRA_FLAG not found");
			return message;
		}
		
		// check which type we got (odd codes are single values, even codes arrays of the preceding type)
		switch (type) {
		case 1:
			// Booleans go out as 1 or 0. For example, flag 'A' with true gives "A1" followed by
			// ACK_FLAG.
			message = "" + flag + (i.getBooleanExtra("amarino.intent.extra.DATA", false) ? 1 : 0) + ACK_FLAG;
			break;
		case 2:
			boolean[] boolA = i.getBooleanArrayExtra("amarino.intent.extra.DATA");
			// A missing array leaves message null, so the caller gets null, as for an unknown
			// type.
			if (boolA == null) break;
			message = new String();
			for (boolean b : boolA) {
				// Each value is followed by DELIMITER, and finishingMessage swaps the last one for
				// ACK_FLAG. {true,false} becomes "1;0;", which ends up as flag + "1;0" + ACK_FLAG.
				message += (b ? 1 : 0) + "" + DELIMITER;
			}
			
			message =  flag + finishingMessage(message);
			
			break;
		case 4:
			byte[] byteA = i.getByteArrayExtra("amarino.intent.extra.DATA");
			if (byteA == null) break;
			message = new String();
			for (byte b : byteA) {
				// Bytes are written as signed decimals, so (byte)0xFF appears as "-1".
				message += b + "" + DELIMITER;
			}
			
			message =  flag + finishingMessage(message);
			
			break;
		case 3:
			// A missing extra is sent as -1, with nothing to tell it apart from a real -1.
			message = "" + flag + i.getByteExtra("amarino.intent.extra.DATA", (byte)-1) + ACK_FLAG;
			break;
		case 5:
			message = "" + flag + i.getCharExtra("amarino.intent.extra.DATA", 'x')+ ACK_FLAG;
			break;
		case 6:
			char[] charA = i.getCharArrayExtra("amarino.intent.extra.DATA");
			if (charA == null) break;
			message = new String();
			for (char c : charA) {
				message += c + "" + DELIMITER;
			}
			
			message =  flag + finishingMessage(message);
			
			break;
		case 7:
			message = "" + flag + i.getDoubleExtra("amarino.intent.extra.DATA", -1)+ ACK_FLAG;
			break;
		case 8:
			double[] doubleA = i.getDoubleArrayExtra("amarino.intent.extra.DATA");
			if (doubleA == null) break;
			message = new String();
			for (double d : doubleA) {
				message += d + "" + DELIMITER;
			}
			
			message =  flag + finishingMessage(message);
			
			break;
		case 9:
			message = "" + flag + i.getFloatExtra("amarino.intent.extra.DATA", -1)+ ACK_FLAG;
			break;
		case 10:
			float[] floatA = i.getFloatArrayExtra("amarino.intent.extra.DATA");
			if (floatA == null) break;
			message = new String();
			for (float f : floatA) {
				message += f + "" + DELIMITER;
			}
			
			message =  flag + finishingMessage(message);
			
			break;		
		case 11:
			message = "" + flag + i.getIntExtra("amarino.intent.extra.DATA", -1)+ ACK_FLAG;
			break;
		case 12:
			int[] intA = i.getIntArrayExtra("amarino.intent.extra.DATA");
			if (intA == null) break;
			message = new String();
			for (int j : intA) {
				message += j + "" + DELIMITER;
			}
			
			message =  flag + finishingMessage(message);
			
			break;
		case 13:
			message = "" + flag + i.getLongExtra("amarino.intent.extra.DATA", -1)+ ACK_FLAG;
			break;
		case 14:
			long[] longA = i.getLongArrayExtra("amarino.intent.extra.DATA");
			if (longA == null) break;
			message = new String();
			for (long l : longA) {
				message += l + "" + DELIMITER;
			}
			
			message =  flag + finishingMessage(message);
			
			break;
		case 15:
			message = "" + flag + i.getShortExtra("amarino.intent.extra.DATA", (short)-1)+ ACK_FLAG;
			break;
		case 16:
			short[] shortA = i.getShortArrayExtra("amarino.intent.extra.DATA");
			if (shortA == null) break;
			message = new String();
			for (short s : shortA) {
				message += s + "" + DELIMITER;
			}
			
			message =  flag + finishingMessage(message);
			
			break;
		case 17:
			// The string goes between the flag and ACK_FLAG. Only when it is missing is "0" plus
			// ACK_FLAG used.
			message = i.getStringExtra("amarino.intent.extra.DATA");
			if(message == null) message = "0" + ACK_FLAG;
			else message = "" + flag + message + ACK_FLAG;
			break;
		case 18:
			String[] stringA = i.getStringArrayExtra("amarino.intent.extra.DATA");
			if (stringA == null) break;
			message = new String();
			for (String s : stringA) {
				// Elements are not escaped, so a ';' inside one reads as a separator at the
				// receiving end.
				message += s + "" + DELIMITER;
			}

			message =  flag + finishingMessage(message);
			
			break;
		}

		// return message (or null if invalid type)
		return message;
	}
	/**
	 * Replaces the trailing delimiter of the message with the end flag
	 * <aBunchOFletters>DELIMITER<lastLetters><ACK_FLAG>
	 */
	private static String finishingMessage(String s) {
		// An empty array reaches here as "", so the result is just ACK_FLAG and the message is
		// flag + ACK_FLAG.
		int length = s.length();
		if(length > 0)
			return s.substring(0, length - 1) + ACK_FLAG;
		else
			return s + ACK_FLAG;
	}
	
	/**
	 * Gets the (String) message that contains the data, one value per line
	 * @param type data type code; only array types produce output
	 * @param object array holding the data
	 * @return String Message 
	 */
	public static String getMessage(int type, Object object) {
		// One value per line, with '\n' after every value including the last. Single-value types
		// and unknown codes return "". For array types, object must be the matching array type, or
		// the cast throws.
		String message = new String();
		
		// check which type we got
		switch (type) {
		case 1:
			break;
		case 2:
			for (boolean b : (boolean[])object) {
				// Booleans appear here as "true"/"false", unlike the 1/0 used in the Intent
				// version.
				message += b + "" + "\n";
			}
			break;
		case 4:
			for (byte b : (byte[])object) {
				message += b + "" + "\n";
			}
			break;
		case 3:
			break;
		case 5:
			break;
		case 6:
			for (char c : (char[])object) {
				message += c + "" + "\n";
			}
			break;
		case 7:
			break;
		case 8:
			for (double d : (double[])object) {
				message += d + "" + "\n";
			}
			break;
		case 9:
			break;
		case 10:
			for (float f : (float[])object) {
				message += f + "" + "\n";
			}
			break;		
		case 11:
			break;
		case 12:
			for (int j : (int[])object) {
				message += j + "" + "\n";
			}
			break;
		case 13:
			break;
		case 14:
			for (long l : (long[])object) {
				message += l + "" + "\n";
			}
			break;
		case 15:
			break;
		case 16:
			for (short s : (short[])object) {
				message += s + "" + "\n";
			}
			break;
		case 17:
			break;
		case 18:
			for (String s : (String[])object) {
				message += s + "" + "\n";
			}
			break;
		}

		 return message;
	} 
}
