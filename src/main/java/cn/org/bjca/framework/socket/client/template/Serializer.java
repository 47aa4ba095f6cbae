/*
 * Adds request encoding to response decoding, so one object handles both directions.
 */
package cn.org.bjca.framework.socket.client.template;

public interface Serializer extends UnMashaller {
    public byte[] toBytes(Object message);
}
