/*
 * Keeps a client's server-node list current: it asks a name server for a versioned configuration,
 * falls back to a file under the user's home directory when that fails, and hands each accepted
 * configuration to observers through Observable. startUpdate loads the first configuration,
 * notifies once and hands this object to the SchedulerWorker, whose calls to run poll again and
 * accept only a strictly higher version. Accepted data is written back to the file in a
 * "version;period;host:port...|ip:port:backup:weight;..." text form that parseServers reads back.
 * The held VersionAbleData may be read and replaced from the scheduler's thread, which is why it
 * is volatile.
 */
package cn.org.bjca.framework.socket.client.impl;

import cn.org.bjca.framework.domain.Host;
import cn.org.bjca.framework.domain.NameServer;
import cn.org.bjca.framework.log.LogUtils;
import cn.org.bjca.framework.log.Logger;
import cn.org.bjca.framework.protocol.FrameworkMsgTransformer;
import cn.org.bjca.framework.protocol.FrameworkRequestMsg;
import cn.org.bjca.framework.protocol.FrameworkResponseCode;
import cn.org.bjca.framework.protocol.FrameworkResponseMsg;
import cn.org.bjca.framework.socket.client.exception.NoValidNameServerException;
import cn.org.bjca.framework.socket.client.impl.socket.BSocket;
import cn.org.bjca.framework.socket.client.impl.socket.BSocketFactory;
import cn.org.bjca.framework.socket.client.impl.socket.DefaultBSocketFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * 定时从NameServer获取服务器列表信息，并通知观察者
 */
public class ServerConfigUpdater extends Observable implements Runnable {
    private final static long MIN_WAIT_TIME_FOR_UPDATE = 60000;

    SocketConstraintValidator socketConstraintValidator=new SocketConstraintValidator();
    /**
     * NameServer列表
     */
    private Set nameServers = new HashSet();

    /**
     * 启动标识
     */
    private volatile boolean start = false;
    /**
     * Last accepted configuration, null until startUpdate loads one; its version is sent in every
     * request, and a NEXT_ASK answer leaves it unchanged.
     */
    private volatile VersionAbleData versionAbleData;
    private String workGroupName;
    private Logger logger= LogUtils.getLogger(ServerConfigUpdater.class);

    /**
     * 配置文件
     */
    private String serverNodeConfigFile =File.separator+"servernodeconfig"+File.separator;
    private String serverNodeConfigDir =File.separator+"servernodeconfig";

    /**
     * Poll interval in milliseconds; the constructor's value replaces this default, and run
     * replaces it again with the updatePeriod of any newer configuration that differs.
     */
    private volatile long serviceConfigUpdatePeriodMs = 60 * 1000; // 从远程服务器更新配置文件的时间间隔


    /**
     * Name-server sockets come from this factory, built with the flag false; each one serves a
     * single request and is closed in getRemoteNodeConfig.
     */
    BSocketFactory bSocketFactory =new DefaultBSocketFactory(false);

    private SchedulerWorker schedulerWorker;
    /**
     * @param workGroupName 服务名称
     * @param nameServers NameServer列表
     * @param serviceConfigUpdatePeriodMs 更新本地化文件的周期时间
     * @param worker 调度器
     */
    public ServerConfigUpdater(String workGroupName,Set nameServers, long serviceConfigUpdatePeriodMs, SchedulerWorker worker) {
        // Only this set is tried by initSocket; name servers inside fetched configurations go to
        // the file and to observers but do not replace it.
        this.nameServers = nameServers;
        this.workGroupName = workGroupName;
        this.serviceConfigUpdatePeriodMs = serviceConfigUpdatePeriodMs;
        this.schedulerWorker = worker;
    }

    public void startUpdate() {
        // Later calls do nothing once start is true; if both the remote fetch and the file read
        // fail, start stays false and the RuntimeException reaches the caller.
        if (!start) {
            // A failure anywhere in this block, including writing the file after a successful
            // fetch, falls through to the file, so the file's content then replaces the fetched
            // configuration.
            try {
                versionAbleData = getRemoteNodeConfig();
                updateLocalConfig();
            } catch (Exception e) {
                // 远程服务器异常
                logger.error("远程服务异常，使用本地服务",e);
                try {
                    versionAbleData=getLocalNodeConfig();
                    // A missing or empty file gives null, turned into an IOException so both cases
                    // end in the same RuntimeException below.
                    if (versionAbleData == null) {
                        throw new IOException("本地配置文件不存在或为空："+getConfigFilePath());
                    }
                } catch (IOException e1) {
                    logger.error("本地服务异常，",e);
                    throw new RuntimeException("无法找到可用文件！请检查客户端配置",e);
                }

            }
            start = true;
            setChanged();
            // Observers get the initial data once here; the scheduling call that follows uses
            // delay 0, so run polls again at once with the version just loaded, and a file-loaded
            // configuration carries -1, so any server version above -1 is then accepted.
            notifyObservers(versionAbleData);
            //默认埋下定时任务
            // 服务端所有配置逻辑均在此中完成
               schedulerWorker.execute(this,0,serviceConfigUpdatePeriodMs);
        }

    }

    /**
     * 更新本地文件
     * @throws IOException
     */
    private void updateLocalConfig() throws IOException {

        VersionAbleData versionAbleData = this.versionAbleData;
        Set instances = versionAbleData.getInstances();

        // The directory must exist before FileOutputStream can open the file inside it.
        createDirAndFile();
        Iterator iterator = instances.iterator();
        StringBuffer sb = new StringBuffer();
        // The file always records version -1, so a configuration read back from it never outranks
        // one from the server.
        sb.append("-1").append(';'); // version
        long updatePeriod = versionAbleData.getUpdatePeriod();
        // Values below the current epoch milliseconds are written as 0; a period such as 60000 is
        // therefore stored as 0.
        if (System.currentTimeMillis() > updatePeriod) {
            updatePeriod = 0;
        }
        sb.append(updatePeriod).append(';'); // updatePeriod
        Set nameServers = versionAbleData.getNameServers();
        Iterator nameServersIt = nameServers.iterator();
        while (nameServersIt.hasNext()) {
            NameServer nameServer = (NameServer) nameServersIt.next();
            sb.append(nameServer.getHost()).append(':').append(nameServer.getPort()).append(';');
        }
        // Drops the ';' after the last name server, or after the period when there are none,
        // leaving e.g. "-1;0;h1:9000" before the '|'.
        sb.deleteCharAt(sb.length() - 1);
        sb.append('|');

        // Each instance map is read as strings under ip, port, backup and weight; a missing key is
        // appended as the text null.
        while (iterator.hasNext()) {
            Map serverInfo = (Map) iterator.next();

            String ip = (String) serverInfo.get("ip");
            String port = (String) serverInfo.get("port");
            String backup = (String) serverInfo.get("backup");
            String weight = (String) serverInfo.get("weight");
            sb.append(ip).append(':').append(port).append(':').append(backup).append(':').append(weight).append(';');
        }
        // Drops the ';' after the last instance, leaving e.g. "...|h2:8080:b:1;h3:8080:b:1".
        sb.deleteCharAt(sb.length() - 1);

        String configFilePath = getConfigFilePath();
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates the old content, so the file is replaced rather than
            // appended to; finally closes it even when the write fails.
            fos = new FileOutputStream(configFilePath);
            logger.debug("更新本地配置文件内容："+sb.toString());
            fos.write(sb.toString().getBytes("utf-8"));
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    private void createDirAndFile() throws IOException {
        String configDir = getConfigDirPath();

        File dir = new File(configDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String configFilePath = getConfigFilePath();
        File configFile = new File(configFilePath);
        if (!configFile.exists()) {
            configFile.createNewFile();
        }
    }

    /**
     * 读取本地服务端配置文件
     * @return
     * @throws IOException
     */
    private VersionAbleData getLocalNodeConfig() throws IOException {

        String configFilePath = getConfigFilePath();
        File configFile = new File(configFilePath);
        // A missing file gives null rather than an exception; startUpdate turns that into an
        // IOException.
        if (!configFile.exists()) {
            return null;
        }

        FileInputStream fileInputStream = new FileInputStream(configFile);
        try {
            // Reads the whole file into a buffer that doubles when full: a 1500-byte file fills
            // 1024 bytes, the buffer grows to 2048, the next read returns 476 and the one after
            // returns -1.
            int bufSize = 1024;
            byte[] bytes = new byte[bufSize];
            int readSize = 0;
            int totalSize = readSize;
            while (readSize != -1) {
                if (totalSize >= bufSize) {
                    bufSize *= 2;
                    byte[] temp = bytes;//扩大缓存
                    bytes = new byte[bufSize];
                    System.arraycopy(temp,0,bytes,0,totalSize);
                }
                readSize=fileInputStream.read(bytes,totalSize,bufSize-totalSize);
                if (readSize==-1){
                    break;
                }
                totalSize+=readSize;
            }
            // An empty file also gives null, not an empty configuration.
            if (totalSize==0){
                return null;
            }
            String serverInfoRaw = new String(bytes, 0, totalSize, "utf-8");
            return parseServers(serverInfoRaw);
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * 解析服务端配置信息
     * @param serverRaw
     * @return
     */
    private VersionAbleData parseServers(String serverRaw) {
        // Empty input counts as a server with no valid instance and throws, which is how
        // getRemoteNodeConfig rejects an empty success reply.
        if (serverRaw == null || serverRaw.length() == 0) {
            logger.warn("服务端没有配置有效实例，将使用本地文件！");
            throw new RuntimeException("服务端没有有效实例");
        }

        // The text before '|' holds version, update period and then host:port name servers; fewer
        // than two fields, a non-numeric one or a name server without ':' throws.
        String[] ctrMsg = serverRaw.split("\\|")[0].split(";");

        long version = Long.parseLong(ctrMsg[0]);
        long updatePeriods = Long.parseLong(ctrMsg[1]);

        Set nameServers = new HashSet();
        for (int i = 2; i < ctrMsg.length; i++) {
            String nameServerInfo = ctrMsg[i];
            NameServer nameServer = new NameServer();
            nameServer.setHost(nameServerInfo.split(":")[0]);
            nameServer.setPort(Integer.parseInt(nameServerInfo.split(":")[1]));
            nameServers.add(nameServer);
        }


        // A text without '|' throws here; each ';' entry after it needs at least four ':' fields,
        // kept as strings, and entries with identical fields collapse into one set element because
        // HashMap compares by content.
        String[] servers = serverRaw.split("\\|")[1].split(";");
        Set instances = new HashSet();
        for (int i = 0; i < servers.length; i++) {
            // ip:port:backup:weight
            String[] infoElements = servers[i].split(":");
            String ip = infoElements[0];
            String port = infoElements[1];
            String backup = infoElements[2];
            String weight = infoElements[3];

            Map server = new HashMap();
            server.put("ip", ip);
            server.put("port", port);
            server.put("backup", backup);
            server.put("weight", weight);
            instances.add(server);
        }
        // 提取出版本号 时间戳
        return new VersionAbleData(version,instances,nameServers,updatePeriods);
    }

    private String getConfigFilePath() {
        // Resolves to <user.home>/servernodeconfig/<workGroupName>/server_config.data, inside the
        // directory from getConfigDirPath.
        return System.getProperty("user.home")+serverNodeConfigFile+workGroupName+File.separator+"server_config.data";
    }

    public String getConfigDirPath() {
        return System.getProperty("user.home")+serverNodeConfigDir+File.separator+workGroupName;
    }

    private BSocket initSocket() throws  NoValidNameServerException {
        // Tries the name servers in the set's iteration order and returns the first socket that
        // opens; failures are only logged, and an empty set or all failures end in
        // NoValidNameServerException.
        List nameServerList = new ArrayList(nameServers);
        for (int i = 0; i < nameServerList.size(); i++) {
            Host nameServer = (Host)nameServerList.get(i);
            try {
                return bSocketFactory.makeBSocket(nameServer.getHost(),nameServer.getPort());
            } catch (Exception e) {
                logger.warn("当前nameServer:"+nameServer.getHost()+":port:"+nameServer.getPort()+"不可用",e);
            }
        }
        throw new NoValidNameServerException("没有有效的nameServer 服务实例");
    }


    private VersionAbleData getRemoteNodeConfig() throws Exception {
        BSocket socket = null;
        try {
            socket = initSocket();

            InputStream inputStream = socket.getInputStream();

            // The held version goes out as an 8-byte big-endian long, -1 when nothing is held yet,
            // in a request with code 100002.
            long version=-1;
            if (versionAbleData!=null){
                version=versionAbleData.getVersion();
            }
            ByteBuffer byteBuffer = ByteBuffer.allocate(Long.BYTES);//byte
            byteBuffer.putLong(version);
            FrameworkRequestMsg requestMsg =new FrameworkRequestMsg(100002,byteBuffer.array());
            FrameworkMsgTransformer frameworkMsgTransformer =new FrameworkMsgTransformer();
            byte[] requestMsg2Bytes = frameworkMsgTransformer.transRequestMsg2Bytes(requestMsg);
            socket.writeAndFlush(requestMsg2Bytes);
            FrameworkResponseMsg frameworkResponseMsg = frameworkMsgTransformer.transResponseBytes2Msg(inputStream);

            if (frameworkResponseMsg.isSuccess()) {
                // A success reply with no data goes through parseServers(null), which throws.
                if (frameworkResponseMsg.getData() == null || frameworkResponseMsg.getData().length==0){
                    return parseServers(null);
                }
                VersionAbleData versionAbleData = parseServers(new String(frameworkResponseMsg.getData(), "utf-8"));

                logger.debug(
                    "服务端配置版本："+versionAbleData.getVersion()+" updatePeriod:"+versionAbleData.getUpdatePeriod()+"服务器节点配置："+versionAbleData.getInstances()+" nameServer节点配置:"
                        +versionAbleData
                        .getNameServers());

                return versionAbleData;
            } else if (frameworkResponseMsg.getCode()==FrameworkResponseCode.NEXT_ASK.getCode()){
                // Returns the held object itself, so run compares equal versions and changes
                // nothing.
                return this.versionAbleData;
            } else {
                // Any other failure code becomes a RuntimeException carrying the server's message.
                throw new RuntimeException(frameworkResponseMsg.getMessage());
            }
        } finally {
            // The socket is closed after every request; errors from close are ignored so they do
            // not replace the result or the original exception.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }

    }



    @Override
    public void run() {
        try {

            VersionAbleData versionAbleData = getRemoteNodeConfig();
            // Only a strictly higher version is accepted; equal or lower versions leave the held
            // data, the file and the schedule as they are.
            if (this.versionAbleData.getVersion() < versionAbleData.getVersion()) {
                this.versionAbleData = versionAbleData;
                updateLocalConfig();
                setChanged();
                notifyObservers(versionAbleData);
                // 修改定时任务轮询时间
                if (serviceConfigUpdatePeriodMs != versionAbleData.getUpdatePeriod()) {
                    serviceConfigUpdatePeriodMs = versionAbleData.getUpdatePeriod();
                    schedulerWorker.cancel(this);
                    schedulerWorker.execute(this,serviceConfigUpdatePeriodMs,serviceConfigUpdatePeriodMs);
                }

            }
        } catch (Exception e) {
            logger.error("从服务端获取配置错误,使用本地文件",e);
            // Resetting the held version to -1 makes the next request ask with -1, so the next
            // successful reply with any version above -1 is accepted, rewritten to the file and
            // sent to observers.
            this.versionAbleData.setVersion(-1);
        }
    }
}
