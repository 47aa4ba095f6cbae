package cn.org.bjca.framework.socket.client.impl;

import cn.org.bjca.framework.log.LogUtils;
import cn.org.bjca.framework.log.Logger;
import org.apache.commons.pool.KeyedPoolableObjectFactory;
import cn.org.bjca.framework.socket.client.EndPoint;
import cn.org.bjca.framework.socket.client.impl.socket.BSocket;
import cn.org.bjca.framework.socket.client.impl.socket.BSocketFactory;
import cn.org.bjca.framework.socket.client.impl.socket.DefaultBSocketFactory;

/**
 * BSocket 池的创建工厂
 */
public class SocketPoolFactory implements KeyedPoolableObjectFactory {

    private static Logger logger = LogUtils.getLogger(SocketPoolFactory.class);

    BSocketFactory bSocketFactory;

    /**
     * Each constructor only chooses how the shared DefaultBSocketFactory is built.
     */
    public SocketPoolFactory(boolean keepAlived) {
        bSocketFactory =new DefaultBSocketFactory(keepAlived);
    }

    public SocketPoolFactory(boolean keepAlived, int maxTimeout, int connectTimeout) {
        bSocketFactory =new DefaultBSocketFactory(keepAlived,maxTimeout,connectTimeout);
    }

    public SocketPoolFactory(long idleTime) {
        bSocketFactory =new DefaultBSocketFactory(idleTime);
    }
    public SocketPoolFactory(int maxTimeout, int connectTimeout,long idleTime,boolean cancelIdleConnection) {
        bSocketFactory =new DefaultBSocketFactory(maxTimeout,connectTimeout,idleTime,cancelIdleConnection);
    }


    /**
     * 根据host ip , port 创建一个新的BSocket 至连接池中
     * @param key BSocket 的唯一标识和入参 ;eg: 127.0.0.1:8080
     * @return 
     */
    @Override
    public Object makeObject(Object key) throws Exception {
        EndPoint workInstance = (EndPoint)key;
        String ip = workInstance.getIp();
        int port  = workInstance.getPort();
        logger.debug("创建新的socket:"+ip+":"+port);
        return bSocketFactory.makeBSocket(ip,port);
    }

    /**
     * 摧毁或者关闭一个连接
     * @param key BSocket 的唯一标识和入参 ;eg: 127.0.0.1:8080
     * @param obj BSocket 入参
     * @throws Exception
     */
    @Override
    public void destroyObject(Object key, Object obj) throws Exception {
        // The socket is closed before its host info is logged.
        BSocket socketWrapper = (BSocket)obj;
        socketWrapper.close();
        logger.debug("关闭socket"+socketWrapper.getHostInfo().getHost()+":"+socketWrapper.getHostInfo().getPort());
    }

    /**
     * 获取连接前检测是否可用
     * @param key BSocket 的唯一标识和入参 ;eg: 127.0.0.1:8080
     * @param obj BSocket 入参
     * @return
     */
    @Override
    public boolean validateObject(Object key, Object obj) {
        // The only check is whether the socket is open; nothing is sent to the peer.
        BSocket socketWrapper = (BSocket)obj;
        return socketWrapper.isOpen();
    }

    /**
     * 获取连接前激活连接，未打开时重新打开
     * @param key BSocket 的唯一标识和入参 ;eg: 127.0.0.1:8080
     * @param obj
     * @throws Exception
     */
    @Override
    public void activateObject(Object key, Object obj) throws Exception {
        // A closed socket is reopened in place instead of being dropped from the pool.
        BSocket socketWrapper = (BSocket)obj;
        if(!socketWrapper.isOpen()){
            socketWrapper.open();
        }
    }

    /**
     * 将BSocket 归还给连接池时
     * @param key BSocket 的唯一标识和入参 ;eg: 127.0.0.1:8080
     * @param obj BSocket 入参
     * @throws Exception
     */
    @Override
    public void passivateObject(Object key, Object obj) throws Exception {
    }

    /**
     * 连接池中 死连接检查
     * @param key BSocket 的唯一标识和入参 ;eg: 127.0.0.1:8080
     * @param obj BSocket
     * @return
     */
    public boolean idleCheck(Object key, Object obj) {
        return true;
    }

    
}
