package com.brilabex.common.utils;

import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.core.io.SerializedString;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the definitions of what characters need escaped in a JSON string.
 *
 *
 */
public class HTMLCharacterEscapes extends CharacterEscapes {
    private final int[] asciiEscapes;
    
    /**
     * Keys are ASCII code points, used as indexes into the escape table, so each must stay below
     * 128.
     */
    private static Map<Integer,String> CHARACTERS = new HashMap<>();
    static {
    	CHARACTERS.put((int)'<', "&#60;");
    	CHARACTERS.put((int)'>', "&#62;");
    	CHARACTERS.put((int)'\'', "&#39;");
    	CHARACTERS.put((int)'/', "&#47;");
    	CHARACTERS.put((int)'\\', "&#92;");
    }
    
    public HTMLCharacterEscapes()
    {
        // start with set of characters known to require escaping (double-quote, backslash etc)
        int[] esc = CharacterEscapes.standardAsciiEscapesForJSON();
        // and force escaping of a few others:
        for (Integer value : HTMLCharacterEscapes.CHARACTERS.keySet()) {
        	// Marking a slot ESCAPE_CUSTOM makes the generator call getEscapeSequence for that
        	// character.
        	esc[value.intValue()]=CharacterEscapes.ESCAPE_CUSTOM;
        }
        
        asciiEscapes = esc;
    }

    /**
	 * @see com.fasterxml.jackson.core.io.CharacterEscapes#getEscapeCodesForAscii()
	 */
	@Override
	public int[] getEscapeCodesForAscii() {
		return asciiEscapes;
	}

	/**
	 * @see com.fasterxml.jackson.core.io.CharacterEscapes#getEscapeSequence(int)
	 */
	@Override
	public SerializableString getEscapeSequence(final int ch) {
		// Null tells the generator there is no custom escape for this character.
		if(HTMLCharacterEscapes.CHARACTERS.containsKey(ch)) {
			String value = HTMLCharacterEscapes.CHARACTERS.get(ch);
	        return new SerializedString(value);
		} else {
			return null;
		}
    }
}
