/*
 * Decodes one reply object read from an input stream.
 */
package cn.org.bjca.framework.socket.client.template;

import java.io.IOException;
import java.io.InputStream;

public interface UnMashaller {
    public Object fromInputStream(InputStream inputStream) throws IOException;
}
