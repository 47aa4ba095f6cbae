/*
 * Pairs a started client with the serializer for its messages; GroupBuilder creates and caches
 * these by name, and both references are returned as stored.
 */
package cn.org.bjca.tcp;

import cn.org.bjca.framework.socket.client.NioClient;
import cn.org.bjca.framework.socket.client.template.Serializer;

/**
 * 连接组：组的客户端与 SVS 报文的序列化
 */
public class Group {
    private NioClient nioClient;
    private Serializer serializer;

    public Group(NioClient nioClient, Serializer serializer) {
        this.nioClient = nioClient;
        this.serializer = serializer;
    }

    public NioClient getNioClient() {
        return nioClient;
    }

    public Serializer getSerializer() {
        return serializer;
    }
}
