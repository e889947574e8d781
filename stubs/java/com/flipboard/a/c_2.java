// Stand-in for an unidentified class of the maker's own library (com.flipboard.a.c_2, not served by any registry):
// the only call made on it hands over the app's JSON serializer, which is kept here.
package com.flipboard.a;

/**
 * The serializer sits in one static field: getJsonSerializer returns the last one set, or null
 * before any call.
 */
public final class c_2 {
    private static Object jsonSerializer;

    private c_2() {
    }

    public static void setJsonSerializer(Object serializer) {
        jsonSerializer = serializer;
    }

    public static Object getJsonSerializer() {
        return jsonSerializer;
    }
}
