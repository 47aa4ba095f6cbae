/*
 * Builds, starts and caches one client group per name in a static map shared by all callers. A new
 * group gets a keyed socket pool sized from the config, a single endpoint taken from the device
 * address, and an SVSSerializer. The group is cached only after init and start return, so a
 * failure leaves nothing cached and the next call builds again.
 */
package cn.org.bjca.tcp;

import cn.org.bjca.framework.socket.client.impl.NioClientImpl;
import cn.org.bjca.framework.socket.client.impl.SocketPoolFactory;
import cn.org.bjca.framework.socket.client.impl.WorkInstanceSocketPool;
import cn.org.bjca.protocol.SVSSerializer;
import cn.org.bjca.tcp.bean.ConfigBean;
import cn.org.bjca.tcp.bean.DeviceBean;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 按组名创建并启动连接组，同名的组只创建一次
 */
public class GroupBuilder {
    private static final Map groupMap = new HashMap();

    /**
     * synchronized on the class so two callers with the same new name cannot both build a group; a
     * cached hit ignores the confBean and deviceBean passed in.
     */
    public static synchronized Group initGroup(String groupName, ConfigBean confBean, DeviceBean deviceBean) {
        Group group = (Group) groupMap.get(groupName);
        if (group != null) {
            return group;
        }

        GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
        config.maxActive = confBean.getMaxActivePerInstance();
        config.maxIdle = confBean.getMaxIdlePerInstance();
        config.minIdle = confBean.getMinIdlePerInstance();
        SocketPoolFactory factory = new SocketPoolFactory(confBean.getTimeout(), confBean.getConnectTimeout(), confBean.getKeepAliveMaxTimeInMillis(), true);
        WorkInstanceSocketPool pool = new WorkInstanceSocketPool(confBean.isShortConnection(), factory, config);

        Map instance = new HashMap();
        instance.put("host", deviceBean.getIp());
        instance.put("port", deviceBean.getPort());
        instance.put("backup", false);
        // The set holds only this one instance, with backup false and weight 1.
        instance.put("weight", 1);
        Set instances = new HashSet();
        instances.add(instance);

        NioClientImpl nioClient = new NioClientImpl(groupName, pool, 5000, 5, null, instances, 60000L, confBean.getRetryCount(), confBean.getConnectTimeout());
        // Called in LifeCycle order, init then start, before the group is exposed.
        nioClient.init();
        nioClient.start();

        group = new Group(nioClient, new SVSSerializer());
        groupMap.put(groupName, group);
        return group;
    }
}
