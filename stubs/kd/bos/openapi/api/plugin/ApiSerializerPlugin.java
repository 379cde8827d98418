/*
 * Stand-in for the host platform's plug-in type: turns an API's response into the body the host
 * writes.
 */
package kd.bos.openapi.api.plugin;

import java.io.Serializable;

public interface ApiSerializerPlugin extends Serializable {
    SerializerResult serialize(Object response, String accept, String contentType);
}
