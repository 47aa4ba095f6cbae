/*
 * Builds a pool configuration with small limits, one retry and short connections. It reads the
 * device host and port from the system properties device.ip and device.port, with built-in
 * fallbacks, and passes both to GroupBuilder under a single group name.
 */
package cn.org.bjca.test;

import cn.org.bjca.tcp.GroupBuilder;
import cn.org.bjca.tcp.bean.ConfigBean;
import cn.org.bjca.tcp.bean.DeviceBean;

public class  TestConnection {
    public static void main(String[] args) {
        ConfigBean confBean = new ConfigBean();
        confBean.setMinIdlePerInstance(10);     //连接池最小空闲个数
        confBean.setMaxActivePerInstance(20);  //连接池最大连接个数
        confBean.setConnectTimeout(1000);       //连接超时
        confBean.setShortConnection(true);      //短连接
        confBean.setTimeout(3000);              //请求超时
        confBean.setRetryCount(1);              //服务器异常或msp业务异常重试次数
        DeviceBean deviceBean = new DeviceBean(System.getProperty("device.ip", "192.168.136.17"), Integer.getInteger("device.port", 8000));  //oss与msp直连地址
        GroupBuilder.initGroup("myGroup", confBean, deviceBean);
        GroupBuilder.initGroup("myGroup", confBean, deviceBean);
    }
}
