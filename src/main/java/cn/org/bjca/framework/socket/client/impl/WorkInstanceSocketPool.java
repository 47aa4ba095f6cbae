/*
 * Hands out BSockets per EndPoint, either borrowed from a commons-pool GenericKeyedObjectPool
 * driven by SocketPoolFactory or, in short-connection mode, newly created for each call and closed
 * on return. The pool is keyed by the EndPoint object, so its equals and hashCode decide which
 * sockets are shared.
 */
package cn.org.bjca.framework.socket.client.impl;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import cn.org.bjca.framework.socket.client.EndPoint;
import cn.org.bjca.framework.socket.client.impl.socket.BSocket;

public class WorkInstanceSocketPool {

    private GenericKeyedObjectPool genericKeyedObjectPool;

    private SocketPoolFactory socketPoolFactory;
    boolean enableShortConnection=false;

    /**
     * @param enableShortConnection  true 启用短链接，每次新建连接，不使用连接池
     * @param factory
     * @param config
     */
    public WorkInstanceSocketPool(boolean enableShortConnection,SocketPoolFactory factory,GenericKeyedObjectPool.Config config) {
        this.socketPoolFactory=factory;
        this.enableShortConnection=enableShortConnection;
        this.genericKeyedObjectPool = new GenericKeyedObjectPool(socketPoolFactory,config);
    }


    /**
     * In short-connection mode the pool is bypassed and the factory's BSocketFactory opens a fresh
     * socket; otherwise borrowObject runs SocketPoolFactory.activateObject, which reopens a closed
     * socket.
     */
    public BSocket selectSocketWrapper(EndPoint workInstance) throws Exception {
        if (enableShortConnection){
            return socketPoolFactory.bSocketFactory.makeBSocket(workInstance.getIp(),workInstance.getPort());
        } else {
            return (BSocket)genericKeyedObjectPool.borrowObject(workInstance);
        }
    }

    /**
     * Short-connection sockets are closed rather than pooled; a null socket is ignored in both
     * modes.
     */
    public void returnSocketToPool(EndPoint workInstance, BSocket socket) throws Exception {
        if (enableShortConnection){
            if (socket!=null && socket.isOpen()){
                socket.close();
            }
            return;
        }
        if (socket!=null){
            genericKeyedObjectPool.returnObject(workInstance,socket);
        }
    }

    public void clearPoolByInstance(EndPoint workInstance){
        genericKeyedObjectPool.clear(workInstance);
    }

    public void prepareOneInstancePool(EndPoint key) {
        // Registers the key and, with true, fills it up to the configured minimum idle count; the
        // endpoint then receives a reference to this pool.
        genericKeyedObjectPool.preparePool(key,true);
        key.setPool(this);
    }
}
