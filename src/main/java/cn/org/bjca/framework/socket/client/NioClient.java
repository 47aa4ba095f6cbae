/*
 * Lifecycle-managed client with two send forms: one that may throw IOException, and one that takes
 * a Serializer.
 */
package cn.org.bjca.framework.socket.client;

import cn.org.bjca.framework.socket.client.template.Serializer;

import java.io.IOException;

public interface NioClient extends LifeCycle {
    public Object send(Object request) throws IOException;
    public Object send(Object message, Serializer serializer);
}
