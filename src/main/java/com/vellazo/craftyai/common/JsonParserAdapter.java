package com.vellazo.craftyai.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;

/**
 * Adapter class to handle JSON parsing for different Gson versions
 * Uses reflection to automatically detect and use the available parser style (parseString vs parse)
 */
public class JsonParserAdapter {
    
    private static Method parseStringMethod = null;
    private static Object parserInstance = null;
    private static Method parseMethod = null;
    
    static {
        // Try to detect new Gson style (JsonParser.parseString static method)
        try {
            parseStringMethod = JsonParser.class.getMethod("parseString", String.class);
        } catch (NoSuchMethodException e) {
            // Fall back to old style (instance method)
            try {
                parserInstance = new JsonParser();
                parseMethod = JsonParser.class.getMethod("parse", String.class);
            } catch (Exception ex) {
                // Both methods failed, parse() will return null
            }
        }
    }
    
    /**
     * Parse JSON string into JsonElement
     * Automatically uses the correct parser method based on available Gson version
     * 
     * @param json The JSON string to parse
     * @return JsonElement or null if parsing fails
     */
    public static JsonElement parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        
        try {
            // Priority 1: Try new Gson style (parseString static method)
            if (parseStringMethod != null) {
                return (JsonElement) parseStringMethod.invoke(null, json);
            }
            
            // Priority 2: Try old Gson style (instance method)
            if (parseMethod == null || parserInstance == null) {
                return null;
            }
            return (JsonElement) parseMethod.invoke(parserInstance, json);
            
        } catch (Exception e) {
            // Last resort - create new instance
            try {
                JsonParser parser = new JsonParser();
                return parser.parse(json);
            } catch (Exception ex) {
                // Return null on any error
                return null;
            }
        }
    }
}
