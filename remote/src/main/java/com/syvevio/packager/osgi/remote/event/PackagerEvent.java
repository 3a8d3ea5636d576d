/*
 * JSON envelope for a single payload object sent over DDS as a string. Jackson writes it through
 * the payload getter and rebuilds it through the annotated constructor. Both static methods wrap
 * Jackson's IOException in PackagerException.
 */
package com.syvevio.packager.osgi.remote.event;

import com.syvevio.packager.api.PackagerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

public class PackagerEvent {

    /**
     * Declared as Object, so after deserialization it holds whatever Jackson maps the JSON value
     * to, such as a String for a text payload.
     */
    private Object payload;

    @JsonCreator
    public PackagerEvent(@JsonProperty("payload") Object payload) {
        this.payload = payload;
    }

    public static PackagerEvent deserialize(String s) throws PackagerException {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(s, PackagerEvent.class);
        } catch (IOException e) {
            throw new PackagerException(e);
        }
    }

    public static String serialize (PackagerEvent s) throws PackagerException {
        ObjectMapper mapper = new ObjectMapper();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mapper.writeValue(out, s);
            IOUtils.closeQuietly(out);
            // Jackson writes to an OutputStream in UTF-8, so decoding with the same charset gives
            // back the JSON text.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new PackagerException(e);
        }

    }

    public String serialize() throws PackagerException {
        return serialize(this);
    }

    public Object getPayload() {
        return payload;
    }
}
