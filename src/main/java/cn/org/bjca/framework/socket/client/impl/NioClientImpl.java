/*
 * Sends request bytes to one named group of servers and reads the reply, choosing an endpoint
 * afresh on each attempt. The constructor records fixed primary and backup endpoints or a
 * name-server set. init then builds a ServerCenterImpl over those lists and registers an observer,
 * so each time the center republishes its active endpoints the shared DefaultHostSelector and the
 * two list fields are refreshed. send serializes a request, takes a pooled socket for the selected
 * endpoint, writes and unmarshals, and retries on failure. It counts connection errors toward
 * marking an endpoint stopped, which drops it from the center's next active list. Calls must run
 * constructor, init, start, and finally stop.
 */
package cn.org.bjca.framework.socket.client.impl;

import cn.org.bjca.framework.exception.BSocketException;
import cn.org.bjca.framework.log.LogUtils;
import cn.org.bjca.framework.log.Logger;
import cn.org.bjca.framework.socket.client.EndPoint;
import cn.org.bjca.framework.socket.client.NioClient;
import cn.org.bjca.framework.socket.client.ServerCenter;
import cn.org.bjca.framework.socket.client.exception.NoValidInstanceException;
import cn.org.bjca.framework.socket.client.impl.loadbalance.DefaultHostSelector;
import cn.org.bjca.framework.socket.client.impl.loadbalance.HostListUpdator;
import cn.org.bjca.framework.socket.client.impl.loadbalance.HostSelector;
import cn.org.bjca.framework.socket.client.impl.socket.BSocket;
import cn.org.bjca.framework.socket.client.template.Serializer;
import cn.org.bjca.framework.socket.client.template.UnMashaller;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class NioClientImpl implements NioClient {
    private static final Logger logger = LogUtils.getLogger(NioClientImpl.class);

    private ServerConfigUpdater serverConfigUpdater;

    private String groupName;

    /**
     * Primary and backup endpoint lists. They are volatile because the observer registered in init
     * swaps them for the center's lists from the notifying thread while other threads read them.
     */
    private volatile List workInstances;
    private volatile List backupInstances;

    private Set<String> nameServerSet;
    /**
     * Health-check period in ms and the error count at which an endpoint is stopped. Both take
     * effect only when init hands them to the builder, so the setters must run before init.
     */
    private long checkPeriodMillis = 5000;
    private int markDownThreshold = 5;

    /**
     * Refresh period for the name-server config updater; it is only read when name-server mode is
     * on.
     */
    private long serviceConfigUpdatePeriodMs = 60000l;
    /**
     * Exact SocketException messages that tryMarkDowntimeInstance counts as a dropped connection;
     * the constructor fills this set.
     */
    private Set<String> socketErrMsg = new HashSet<String>();
    /**
     * Retries after the first attempt. send loops while callNum <= retryCount, so a value of 1
     * gives at most two attempts.
     */
    private int retryCount = 1;

    /**
     * One DefaultHostSelector serves both roles, so a list pushed through listUpdator is the list
     * hostSelector.select picks from.
     */
    private DefaultHostSelector selector = new DefaultHostSelector();
    private HostSelector hostSelector = selector;
    private HostListUpdator listUpdator = selector;

    private WorkInstanceSocketPool workInstanceSocketPool;

    /**
     * Set only by useNameServer; once it is true, addInstance rejects fixed endpoints.
     */
    private boolean useNameServer = false;
    private SchedulerWorker worker;
    private ServerCenter serverCenter;

    private int connectTimeout = 3000;


    /**
     * Needs init first, because serverCenter is created there. The center's start may run a check
     * right away, and the selector is then fed the current active list.
     */
    public void start(){
        this.serverCenter.start();
        this.listUpdator.update(serverCenter.getActiveHostInfos());
    }

    /**
     * Stops health checks and scheduling, then clears the socket pool of each endpoint in the
     * center's active list at that moment.
     */
    public void stop(){
        this.serverCenter.stop();
        this.worker.stop();
        for(int i=0;i<serverCenter.getActiveHostInfos().size();i++){
            EndPoint endPoint  = (EndPoint)serverCenter.getActiveHostInfos().get(i);
            workInstanceSocketPool.clearPoolByInstance(endPoint);
        }
    }

    public void init(){
        // Each call makes a fresh worker, shared by the center's health check and, in name-server
        // mode, by the config updater.
        worker = new TimerSchedulerWorkerV1();

        if(useNameServer){
            // Built before the center so that the builder can register the center as this
            // updater's observer.
            serverConfigUpdater = new ServerConfigUpdater(this.groupName,nameServerSet,serviceConfigUpdatePeriodMs,worker);
        }

        this.serverCenter =  ServerCenterImpl.newBuilder()
            .markDownThreshold(markDownThreshold)
            .checkPeriodMs(checkPeriodMillis)
            .schedulerWorker(worker)
            .serverInstances(workInstances)
            .backServerInstances(backupInstances)
            .serverConfigUpdater(serverConfigUpdater)
            .workInstanceSocketPool(workInstanceSocketPool)
                .connectTimeout(connectTimeout)
            .build();

        if(useNameServer){
            serverConfigUpdater.startUpdate();
        }

        this.serverCenter.init();
        // Runs on every notifyChange from the center, which happens after a check or a config
        // update changes the active list.
        this.serverCenter.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                listUpdator.update(NioClientImpl.this.serverCenter.getActiveHostInfos());
                NioClientImpl.this.workInstances = NioClientImpl.this.serverCenter.getWorkerInstances();
                NioClientImpl.this.backupInstances = NioClientImpl.this.serverCenter.getBackupInstances();
            }
        });

        // Sync once now, since the observer only fires on later changes.
        this.listUpdator.update(this.serverCenter.getActiveHostInfos());
        this.workInstances =  this.serverCenter.getWorkerInstances();
        this.backupInstances =  this.serverCenter.getBackupInstances();

    }

    /**
     * Maps an exact request class to its Serializer for send(Object); a class with no entry makes
     * send throw.
     */
    private Map serializerClassMap =  new HashMap();

    /**
     * Each element of instances must be a Map with keys host (String), port and weight (Integer)
     * and backup (Boolean). A missing numeric or boolean key throws NullPointerException on
     * unboxing. The retryCount given here bypasses the check in retryCount(int), so 0 gives a
     * single attempt.
     */
    public NioClientImpl(String groupName, WorkInstanceSocketPool workInstanceSocketPool, long checkInstanceAlivePeriodMs, int markDownThreshold, Set<String> nameServerSet,Set instances,long serviceConfigUpdatePeriodMs,int retryCount, int connectTimeout){
        this.groupName = groupName;
        this.workInstanceSocketPool = workInstanceSocketPool;
        this.checkPeriodMillis = checkInstanceAlivePeriodMs;
        this.markDownThreshold = markDownThreshold;
        this.workInstances = new ArrayList();
        this.backupInstances = new ArrayList();
        this.serviceConfigUpdatePeriodMs = serviceConfigUpdatePeriodMs;
        this.retryCount = retryCount;
        this.connectTimeout = connectTimeout;

        socketErrMsg.add("Connection reset by peer: socket write error");
        socketErrMsg.add("Connection reset");

        if(instances!=null){
            for(Iterator iterator = instances.iterator(); iterator.hasNext();){
                Map instanceInfo = (Map)iterator.next();
                String host = (String)instanceInfo.get("host");
                int port = (Integer)instanceInfo.get("port");
                boolean backup = (Boolean)instanceInfo.get("backup");
                int weight  = (Integer)instanceInfo.get("weight");
                if(backup){
                    this.backupInstanceWithWeight(host,port,weight);
                    logger.debug("add backup Machine Node："+host+":"+port);
                } else {
                    this.addInstanceWithWeight(host,port,weight);
                    logger.debug("add Service Machine Node："+host+":"+port);
                }
            }
        }

        // Runs last, after the fixed endpoints are added, because addInstance would throw if
        // name-server mode were already on. This call throws instead when primary endpoints exist
        // and name servers are given.
        this.useNameServer(nameServerSet);
    }

    public void setMarkDownThreshold(int markDownThreshold){
        this.markDownThreshold = markDownThreshold;
    }

    public WorkInstanceSocketPool getWorkInstanceSocketPool() {
        return workInstanceSocketPool;
    }

    public void setWorkInstanceSocketPool(WorkInstanceSocketPool workInstanceSocketPool) {
        this.workInstanceSocketPool = workInstanceSocketPool;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Returns a copy so callers cannot change the list the center works from.
     */
    public List getWorkInstances() {
        return new ArrayList(this.workInstances);
    }

    /**
     * Counts a failed call against the endpoint. A BSocketException is unwrapped to its cause, and
     * only SocketException causes count. A ConnectException or a message in socketErrMsg adds one
     * error and stops the endpoint once the count reaches markDownThreshold; with a threshold of
     * 5, the fifth such failure stops it. A host-unreachable message adds one error and stops the
     * endpoint at once. Other failures, such as unmarshalling errors, leave the count unchanged.
     */
    private void tryMarkDowntimeInstance(EndPoint exceptionInstance, Exception e) {
        Throwable cause = e;
        if(e instanceof BSocketException){
            cause = e.getCause();
        }

        if(cause instanceof SocketException ){
            String message = cause.getMessage();

            if(cause instanceof ConnectException || socketErrMsg.contains(message) ){
                int errorCount = exceptionInstance.getErrorCount();//累计错误数加1.
                errorCount ++;
                exceptionInstance.setErrorCount(errorCount);
                logger.debug("Current Node "+exceptionInstance.getIp()+ ":"+ exceptionInstance.getPort() +"error ："+ errorCount +" limiter："+markDownThreshold);
                if(this.markDownThreshold <= errorCount){
                    //异常次数达到阀值，则实例停服。
                    exceptionInstance.markStop();
                    logger.error("current Ip:"+ exceptionInstance.getIp()+ ":"+ exceptionInstance.getPort() +"error："+ errorCount +" limiter："+markDownThreshold + " offline");
                }
            } else if ("SOCKS: Host unreachable".equals(message)){
                //主机不可达时直接下线。
                int errorCount = exceptionInstance.getErrorCount();//累计错误数加1.
                errorCount ++;
                exceptionInstance.setErrorCount(errorCount);
                exceptionInstance.markStop();
                logger.error("current Ip:"+ exceptionInstance.getIp()+ ":"+ exceptionInstance.getPort() +"error："+ 1 +" limiter："+markDownThreshold + " offline");
            }
        }
    }

    /**
     * Creates an active endpoint and appends it to the backup or primary list. It is only valid
     * while name-server mode is off.
     */
    private NioClientImpl addInstance(String ip, int port,boolean backup,int weight) {
        if(useNameServer){
            throw new IllegalStateException("Please do not use Instance Config if you are using nameserver");
        }
        EndPoint workInstance = new EndPoint(ip, port,weight,backup,connectTimeout);
        workInstance.active();
        if(backup){
            backupInstances.add(workInstance);
        } else {
            workInstances.add(workInstance);
        }
        return this;
    }

    /**
     * Rejects 0 and negative values, so a value set through here always allows at least two
     * attempts per send.
     */
    public NioClientImpl retryCount(int retryCount){
        if(retryCount<=0){
            throw new IllegalArgumentException("retryCount must be greater than 0!");
        }
        this.retryCount = retryCount;
        return this;
    }


    public NioClientImpl addInstance(String ip, int port) {
        return addInstance(ip,port,false,1);
    }

    public NioClientImpl addInstanceWithWeight(String ip, int port, int weight){
        return addInstance(ip,port,false,weight);
    }

    public NioClientImpl backupInstance(String ip, int port) {
        return addInstance(ip, port,true,1);
    }

    public NioClientImpl backupInstanceWithWeight(String ip, int port, int weight){
        return addInstance(ip,port,true,weight);
    }

    /**
     * A null or empty set turns name-server mode off. A non-empty set is stored and throws if
     * primary endpoints were already added; backup endpoints are not checked.
     */
    public void useNameServer(Set nameServerList) {
        this.useNameServer = nameServerList!=null&&!nameServerList.isEmpty();
        if(workInstances.size()>0 && this.useNameServer){
            throw new IllegalStateException("Please do not use Instance Config if you are using nameserver");
        }

        if(this.useNameServer){
            this.nameServerSet = nameServerList;
            this.useNameServer = true;
        }
    }

    /**
     * Asks the selector for the next endpoint. Null means none is available and becomes
     * NoValidInstanceException, which leaves send without a retry because send calls this outside
     * its try.
     */
    private EndPoint selectInstance() {
        EndPoint workInstance = hostSelector.select();
        if(workInstance==null){
            throw new NoValidInstanceException(this);
        }
        logger.debug("Choose：ip:"+workInstance.getIp()+ " Port："+ workInstance.getPort()+ " Weight："+ workInstance.getWeight()+ " backup:"+workInstance.isBackup());
        return workInstance;
    }

    public void setCheckInstanceAlivePeriodMs(long checkInstanceAlivePeriodMs) {
        this.checkPeriodMillis = checkInstanceAlivePeriodMs;
    }

    /**
     * Identity is the group name alone, so two clients for the same group are equal; a null
     * groupName makes both methods throw.
     */
    public int hashCode() {
        return this.groupName.hashCode();
    }

    public boolean equals(Object obj) {
        if(obj==null||!(obj instanceof NioClientImpl)){
            return false;
        }
        NioClientImpl other = (NioClientImpl)obj;
        return this.groupName.equals(other.getGroupName());
    }

    /**
     * A request that is its own Serializer serializes itself. Otherwise the serializer is looked
     * up by the request's exact class, with no superclass lookup.
     */
    @Override
    public Object send(Object request) throws IOException {
        if(request instanceof Serializer){
            return send(request,(Serializer)request);
        }
        Serializer serializer = getSerializer(request.getClass());
        if(serializer  == null){
            throw new RuntimeException("no Serializer found!");
        }
        return send(request,serializer);
    }

    private Serializer getSerializer(Class requestClass) {
        return (Serializer)serializerClassMap.get(requestClass);
    }


    /**
     * The serializer must also implement UnMashaller, or the cast throws ClassCastException.
     */
    public Object send(Object message, Serializer serializer) {
        return send(serializer.toBytes(message),(UnMashaller)serializer);
    }

    /**
     * Each attempt selects an endpoint afresh, so a retry can reach another host. On success the
     * reply is returned, and finally still returns the socket to the pool. On failure the socket
     * is closed and the error counted before the loop tries again. With retryCount 2, callNum runs
     * 0, 1, 2 for three attempts, and the last error is wrapped in the RuntimeException thrown
     * after them.
     */
    public Object send(byte[] message, UnMashaller unMashaller) {
        EndPoint workInstance = null;
        BSocket bsocket = null;
        int callNum = 0;
        Exception error = null;

        while(callNum <= this.retryCount){
            workInstance = selectInstance();
            bsocket = null;
            try{
                bsocket = workInstanceSocketPool.selectSocketWrapper(workInstance);
                InputStream inputStream = bsocket.getInputStream();
                bsocket.writeAndFlush(message);
                return unMashaller.fromInputStream(inputStream);
            } catch (Exception e){
                logger.error("Call Remote："+workInstance.getIp()+":"+workInstance.getPort()+"Error",e);
                // A NoValidInstanceException raised inside the attempt also ends the call at once;
                // the finally block still runs.
                if(e instanceof NoValidInstanceException){
                    throw (NoValidInstanceException)e;
                }
                closeSocket(bsocket);
                tryMarkDowntimeInstance(workInstance,e);
                callNum++;
                error = e;
            } finally {
                // Runs on every path: with a null socket when selectSocketWrapper failed, and with
                // a socket just closed above.
                releaseSocketToPool(bsocket, workInstance);
            }
        }
        throw new RuntimeException("Call Remote Machine Error",error);
    }

    /**
     * Ignores a null socket and swallows RuntimeException so that a close failure cannot break the
     * retry loop.
     */
    private void closeSocket(BSocket socket) {
        if(socket!=null){
            try{
                socket.close();
            } catch (RuntimeException e){

            }
        }
    }

    /**
     * Any exception from the pool is swallowed so it cannot replace the reply being returned or
     * the error being retried.
     */
    private void releaseSocketToPool(BSocket socket, EndPoint workInstance) {
        try{
            workInstanceSocketPool.returnSocketToPool(workInstance,socket);
        } catch (Exception e){

        }
    }
}
