/*
 * Tracks the primary and backup endpoints of one group, health-checks them on a SchedulerWorker
 * and publishes the usable ones as an InstanceInfo snapshot returned by getActiveHostInfos.
 * docheck prefers live primaries and falls back to backups only when no primary is alive. It
 * notifies observers whenever the snapshot changes so NioClientImpl can refresh its selector. As
 * an Observer of the config updater, update rebuilds both lists from a new server set and then
 * rechecks. Build through Builder, then call init to prepare socket pools and the worker before
 * start schedules the checks.
 */
package cn.org.bjca.framework.socket.client.impl;

import cn.org.bjca.framework.log.LogUtils;
import cn.org.bjca.framework.log.Logger;
import cn.org.bjca.framework.socket.client.EndPoint;
import cn.org.bjca.framework.socket.client.ServerCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ServerCenterImpl  extends Observable implements ServerCenter, Observer {
    private static final Logger logger = LogUtils.getLogger(ServerCenterImpl.class);
    /**
     * The published snapshot is replaced as a whole and never edited after publishing, so a reader
     * always sees a list and a backup flag that belong together.
     */
    private volatile InstanceInfo instanceInfo ;
    private int markDownThreshold;
    private volatile List serverInstances;
    private volatile List backServerInstances;
    private long checkPeriod;
    private SchedulerWorker schedulerWorker;
    private boolean checkAtStart = true;
    private WorkInstanceSocketPool workInstanceSocketPool;


    private  int connectTimeout = 3000;

    private ServerCenterImpl(int markDownThreshold, List serverInstances, List backServerInstances,long checkPeriod,SchedulerWorker schedulerWorker,boolean checkAtStart,int connectTimeout,WorkInstanceSocketPool workInstanceSocketPool){
        this.instanceInfo =  new InstanceInfo();
        // Until the first check, every primary endpoint counts as active.
        this.instanceInfo.validWorkerInstance = serverInstances;
        this.markDownThreshold = markDownThreshold;
        this.serverInstances  = serverInstances;
        this.backServerInstances = backServerInstances;
        this.checkPeriod = checkPeriod;
        this.schedulerWorker = schedulerWorker;
        this.checkAtStart = checkAtStart;
        this.connectTimeout = connectTimeout;
        this.workInstanceSocketPool = workInstanceSocketPool;
    }

    /**
     * Probes each endpoint once. A live endpoint that was stopped has its error count reset and
     * runs again. A running endpoint that fails gets markDownThreshold-1 more probes; each failed
     * probe adds one error, and the endpoint stops once the count reaches the threshold. With
     * threshold 5 and count 0, four failed probes leave it at 4 and still running, so a later pass
     * or a send failure must push it to 5. With threshold 0 or 1 no extra probe runs, and checks
     * never stop the endpoint. Returns the endpoints running afterwards, in list order.
     */
    private List getValidList(List checkList) {
        EndPoint workInstance = null;
        for(int i=0;i<checkList.size();i++){
            workInstance = (EndPoint)checkList.get(i);
            boolean running = workInstance.isRunning();
            boolean alive = workInstance.checkStatus();

            if(alive){
                if(!running){
                    workInstance.setErrorCount(0);
                    workInstance.setRunning();
                }
            } else {
                if(running){
                    for(int j=0;j<markDownThreshold-1;j++){
                        alive = workInstance.checkStatus();
                        if(!alive){
                            int errorCount  = workInstance.incAndGetErrorCount();
                            logger.warn("当前节点"+workInstance.getIp()+ ":"+ workInstance.getPort() +"错误数："+ errorCount +" 错误数阀值："+markDownThreshold);
                            if(errorCount>=markDownThreshold){
                                workInstance.markStop();
                                break;
                            }
                        }
                    }
                }
            }
        }

        List validList = new ArrayList();
        for(int i=0;i<checkList.size();i++){
            workInstance = (EndPoint)checkList.get(i);
            if(workInstance.isRunning()){
                validList.add(workInstance);
            }
        }

        return validList;
    }

    private void notifyChange(){
        setChanged();
        notifyObservers();
    }

    /**
     * Chooses the active list. While on backups, any live primary counts as a change and switches
     * back; otherwise live primaries replace the snapshot only if they differ as a set. If no
     * primary is alive and backups exist, it first switches to the whole backup list and then
     * narrows it to live backups, so observers may be notified twice in one pass. With no live
     * primary and no backups, the previous snapshot is kept.
     */
    private void docheck() {
        boolean listChange = false;
        InstanceInfo currentInstanceInfo =  this.instanceInfo;

        List checkList = new ArrayList(this.serverInstances);
        List tempList = getValidList(checkList);
        if(currentInstanceInfo.useBackup){
            listChange = !tempList.isEmpty();
        } else {
            listChange = isChange(tempList,currentInstanceInfo.validWorkerInstance);
        }

        if(!tempList.isEmpty()&&listChange){
            InstanceInfo tempInstanceInfo = new InstanceInfo();
            tempInstanceInfo.useBackup=false;
            tempInstanceInfo.validWorkerInstance = tempList;
            this.instanceInfo =tempInstanceInfo;
            notifyChange();
            return;
        }

        if(tempList.isEmpty()&&this.backServerInstances!=null && !this.backServerInstances.isEmpty()){
            if(!currentInstanceInfo.useBackup){
                InstanceInfo tempInstanceInfo = new InstanceInfo();
                tempInstanceInfo.useBackup=true;
                tempInstanceInfo.validWorkerInstance = this.backServerInstances;
                this.instanceInfo =tempInstanceInfo;
                notifyChange();
            }

            // Reread because the snapshot may have just been switched to the full backup list
            // above.
            currentInstanceInfo = this.instanceInfo;
            checkList = new ArrayList(this.backServerInstances);
            tempList = getValidList(checkList);
            listChange = isChange(tempList,currentInstanceInfo.validWorkerInstance);

            if(listChange){
                InstanceInfo tempInstanceInfo = new InstanceInfo();
                tempInstanceInfo.useBackup=true;
                tempInstanceInfo.validWorkerInstance = tempList;
                this.instanceInfo =tempInstanceInfo;
                notifyChange();
            }

        }


    }

    /**
     * True when the sizes differ or any new endpoint is missing from the old list by equals. Order
     * is ignored, so [A, B] against [B, A] counts as no change.
     */
    private boolean isChange(List tempList, List checkList) {
        if(tempList.size()!=checkList.size()){
            return true;
        }
        EndPoint workInstance = null;

        for(int i=0;i<tempList.size();i++){
            workInstance = (EndPoint)tempList.get(i);
            if(!checkList.contains(workInstance)){
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a socket pool for each running endpoint that has none. A null collection does
     * nothing, and endpoints that are not running get no pool here.
     */
    public void preparePool(Collection workInstances ) {
        if(workInstances==null){
            return;
        }
        EndPoint workInstance;
        for(Iterator iter = workInstances.iterator();iter.hasNext();){
            workInstance = (EndPoint)iter.next();
            if(workInstance.getPool()==null && workInstance.isRunning()){
                workInstanceSocketPool.prepareOneInstancePool(workInstance);
            }
        }
    }

    /**
     * Returns the snapshot's list itself, not a copy.
     */
    public List getActiveHostInfos() {
        return this.instanceInfo.validWorkerInstance;
    }

    public List getWorkerInstances() {
        return this.serverInstances;
    }

    public List getBackupInstances() {
        return this.backServerInstances;
    }

    public void demote(EndPoint hostInfo) {

    }

    /**
     * With checkAtStart a check runs at once, and docheck is then scheduled every checkPeriod ms
     * with no initial delay. Exceptions inside a run are logged rather than passed to the worker.
     */
    public void start() {
        if(checkAtStart){
            docheck();
        }
        schedulerWorker.execute(new Runnable() {
            public void run() {
                try{
                    docheck();
                } catch (Exception e){
                    logger.error("线程检查失败",e);
                }
            }
        },0,this.checkPeriod);
    }

    public void stop() {
        this.schedulerWorker.stop();
    }

    /**
     * Pools for primaries and backups are prepared before the worker is initialised; call this
     * before start.
     */
    public void init() {
        preparePool(this.serverInstances);
        preparePool(this.backServerInstances);
        this.schedulerWorker.init();
    }

    /**
     * Pairs the active list with whether that list comes from the backup endpoints.
     */
    public  class  InstanceInfo {
        List validWorkerInstance;
        boolean useBackup = false;
    }

    public static Builder newBuilder(){
        return new Builder();
    }

    /**
     * Unset fields keep these defaults. markDownThreshold defaults to 0, which means getValidList
     * never marks an endpoint down.
     */
    public static class Builder {
        private int markDownThreshold;
        private List serverInstances;
        private List backServerInstances;
        private long checkPeriodMs = 5000;
        private SchedulerWorker schedulerWorker;
        private ServerConfigUpdater serverConfigUpdater;
        private boolean checkAtStart =true;
        private WorkInstanceSocketPool workInstanceSocketPool;

        private int connectTimeout = 3000;

        public Builder markDownThreshold(int markDownThreshold){
            this.markDownThreshold = markDownThreshold;
            return this;
        }

        public Builder workInstanceSocketPool(WorkInstanceSocketPool workInstanceSocketPool){
            this.workInstanceSocketPool = workInstanceSocketPool;
            return this;
        }

        public Builder checkAtStart(boolean checkAtStart){
            this.checkAtStart = checkAtStart;
            return this;
        }

        public Builder serverInstances(List serverInstances){
            this.serverInstances = serverInstances;
           return this;
        }

        public Builder backServerInstances(List backServerInstances){
            this.backServerInstances = backServerInstances;
            return this;
        }

        public Builder checkPeriodMs(long checkPeriodMs){
            this.checkPeriodMs = checkPeriodMs;
            return this;
        }

        public Builder serverConfigUpdater(ServerConfigUpdater serverConfigUpdater){
            this.serverConfigUpdater = serverConfigUpdater;
            return this;
        }

        public Builder connectTimeout(int connectTimeout){
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder schedulerWorker(SchedulerWorker schedulerWorker){
            this.schedulerWorker = schedulerWorker;
            return this;
        }

        public ServerCenter build(){

            // When no worker is given, a TimerSchedulerWorker is used.
            if(this.schedulerWorker==null){
                this.schedulerWorker =  new TimerSchedulerWorker();
            }

            ServerCenterImpl serverCenter = new ServerCenterImpl(markDownThreshold,serverInstances,backServerInstances,checkPeriodMs,schedulerWorker,checkAtStart,connectTimeout,workInstanceSocketPool);

            // Registers the center so that config updates reach its update method.
            if(this.serverConfigUpdater!=null){
                this.serverConfigUpdater.addObserver(serverCenter);
            }

            return serverCenter;
        }
    }

    /**
     * Rebuilds both lists from a VersionAbleData whose instances are Maps with String values ip,
     * port, weight and backup, where a backup value of "1" marks a backup endpoint. A non-numeric
     * port or weight throws NumberFormatException. Endpoints still listed keep their existing
     * objects, matched by equals, so their pools and error counts carry over. New endpoints are
     * activated and get pools, and endpoints no longer listed are dropped from the lists. The new
     * lists are then swapped in, and docheck republishes the snapshot.
     */
    public void update(Observable o, Object arg) {
        VersionAbleData versionAbleData = (VersionAbleData)arg;
        Set rawData = versionAbleData.getInstances();
        Set servers = new HashSet();
        Set backServers = new HashSet();
        EndPoint workInstance = null;
        for(Iterator iter = rawData.iterator();iter.hasNext();){
            Map serInfo = (Map)iter.next();
            String ip = (String)serInfo.get("ip");
            String strPort = (String)serInfo.get("port");
            String backup = (String)serInfo.get("backup");
            String weight  =(String) serInfo.get("weight");

            workInstance = new EndPoint(ip, Integer.parseInt(strPort),Integer.parseInt(weight), "1".equals(backup),connectTimeout);

            if(workInstance.isBackup()){
                backServers.add(workInstance);
            } else {
                servers.add(workInstance);
            }
        }

        Set copyWorkInstances = new HashSet(this.serverInstances);
        Set copyBackupWorkInstances = new HashSet(this.backServerInstances);
        copyWorkInstances.retainAll(servers);
        copyBackupWorkInstances.retainAll(backServers);

        servers.removeAll(copyWorkInstances);
        backServers.removeAll(copyBackupWorkInstances);

        Iterator needAdd = servers.iterator();
        // Built from sets, so list order is not kept across updates.
        List tempWorkInstances = new ArrayList(copyWorkInstances);
        List tempBackupInstances =  new ArrayList(copyBackupWorkInstances);
        while(needAdd.hasNext()){
            workInstance = (EndPoint)needAdd.next();
            workInstance.active();
            tempWorkInstances.add(workInstance);
        }
        preparePool(servers);

        needAdd = backServers.iterator();
        while(needAdd.hasNext()){
            workInstance = (EndPoint)needAdd.next();
            workInstance.active();
            tempBackupInstances.add(workInstance);
        }
        preparePool(backServers);

        this.serverInstances = tempWorkInstances;
        this.backServerInstances = tempBackupInstances;

        docheck();
    }
}
