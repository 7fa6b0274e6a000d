/*
 * Serialises any object with one shared Jackson mapper. Failures surface as IOException, since
 * Jackson's processing exceptions extend it.
 */
package json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Writes an object as the JSON that goes on the wire, so a Content-Hash computed from it matches
 * the request body.
 */
public class JsonEncoder {
    /**
     * One mapper serves all calls: ObjectMapper is thread-safe once configured and caches its
     * serializers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public String encode(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
