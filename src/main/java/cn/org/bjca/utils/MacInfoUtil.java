/*
 * Collects network card hardware addresses and reduces them either to one joined identifier or to
 * the numerically smallest address. getALLMAC asks the ethtool command for each entry under
 * /sys/class/net, falls back to Java's NetworkInterface enumeration in getMacList, then sorts and
 * joins the results in summac. getMinMAC prefers the stricter filter in getMACS, falls back to
 * getMacList, and picks the smallest address with minmac. Both entry points throw RuntimeException
 * when no address is found.
 */
package cn.org.bjca.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacInfoUtil {
    /**
     * 获取所有网卡信息，凭借所有网卡一次汇总信息
     *
     * @return 计算机所有MAC
     */
    public static String getALLMAC() {
        String macs[] = getLinuxMACS();
        // getLinuxMACS can return an empty array when no ethtool output matches, and its
        // getMacList fallback can return null; both cases stop here.
        if (macs == null || macs.length == 0) {
            throw new RuntimeException("Cannot find network interface...");
        }
        return summac(macs);
    }

    /**
     * 获取所有网络中最小网卡信息，
     *
     * @return 返回MAC为最小的网卡MAC
     */
    static String getMinMAC() {
        String macs[] = getMACS();
        if (macs == null || macs.length == 0) {
            // getMACS filters strictly and can come back empty, for example when every interface
            // name falls outside the accepted prefixes, so the broader getMacList is tried before
            // giving up.
            macs = getMacList();
            if (macs == null || macs.length == 0) {
                throw new RuntimeException("Cannot find network interface...");
            }
        }
        return minmac(macs);
    }

    /**
     * 获取所有有效网卡的信息
     *
     * @return 有效网卡的MAC地址数组
     */
    static String[] getMACS() {
        Vector<String> vs = new Vector<String>();
        Enumeration<NetworkInterface> nis;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            return new String[0];
        }
        vs.clear();
        while (nis.hasMoreElements()) {
            NetworkInterface ni = nis.nextElement();
            // An interface whose loopback status cannot be read is treated as loopback and
            // skipped; the point-to-point check below treats a failed read the same way.
            boolean loopback = true;
            try {
                loopback = ni.isLoopback();
            } catch (Exception e) {
                loopback = true;
            }
            if (loopback) {
                continue;
            }
            if (ni.isVirtual()) {//检查是否为虚拟设备
                continue;
            }
            boolean isp2p = true;
            try {
                isp2p = ni.isPointToPoint();
            } catch (SocketException e1) {
                isp2p = true;
            }
            if (isp2p) {//检查是否为点对点结构
                continue;
            }
            byte[] hadd = null;
            try {
                hadd = ni.getHardwareAddress();
            } catch (SocketException e2) {

            }
            // A failed read leaves hadd null, so the interface is dropped rather than reported
            // without an address.
            if (hadd == null) {
                continue;
            }
            // Keeps only names that start with bond, eth, lan, en, em or br, compared in lower
            // case. For example, wlan0 is skipped, while enp3s0 passes through the en prefix.
            if (!(//检查是否为以太网概念的局域网
                    ni.getName().toLowerCase().startsWith("bond")
                            || ni.getName().toLowerCase().startsWith("eth")
                            || ni.getName().toLowerCase().startsWith("lan")
                            || ni.getName().toLowerCase().startsWith("en")
                            || ni.getName().toLowerCase().startsWith("em")
                            || ni.getName().toLowerCase().startsWith("br")
                    )) {
                continue;
            }

            byte[] mac = new byte[0];
            try {
                mac = ni.getHardwareAddress();
            } catch (SocketException e) {
                mac = new byte[0];
            }
            if (mac == null) {
                mac = new byte[0];
            }

            if (mac.length > 0) {
                String s1 = "";
                for (int i = 0; i < mac.length; i++) {
                    if (i != 0) {
                        s1 = s1 + "-";
                    }
                    // 字节转换为整数
                    int d1 = mac[i] & 0xff;
                    // Each byte is masked to 0..255 and padded to two uppercase hex digits, so
                    // byte -6 gives "FA" and byte 10 gives "0A"; bytes are joined with '-'.
                    if (d1 < 16) {
                        s1 = s1 + "0";
                        s1 = s1 + Integer.toHexString(mac[i] & 0xff).toUpperCase();
                    } else {
                        s1 = s1 + Integer.toHexString(mac[i] & 0xff).toUpperCase();
                    }
                }
                vs.add(s1);
            }
        }
        // Order follows the interface enumeration, and duplicates are not removed here.
        String macs[] = new String[vs.size()];
        for (int i = 0; i < macs.length; i++) {
            macs[i] = vs.get(i);
        }
        return macs;
    }

    /**
     * 获取有效网络中最小的一个地址
     *
     * @param macs 字符串数组
     * @return 字符串数组中最小的一个
     */
    static String minmac(String macs[]) {
        BigInteger[] bis = new BigInteger[macs.length];
        for (int i = 0; i < macs.length; i++) {
            String s = macs[i];
            String s2 = s.replace("-", "");
            if (s2.length() == 0) {
                bis[i] = BigInteger.ZERO;
            } else {
                bis[i] = new BigInteger(s2, 16);
            }
        }
        BigInteger bi = bis[0];
        int index = 0;
        for (int i = 1; i < bis.length; i++) {
            if (bis[i].compareTo(bi) < 0) {
                bi = bis[i];
                index = i;
            }
        }
        return macs[index];
    }

    /**
     * 汇总字符串数组
     *
     * @param macs 字符串数组
     * @return 排序并且过滤后的字符串
     */
    static String summac(String macs[]) {
        int size = macs.length;
        for (int i = 0; i < size - 1; i++) {
            for (int j = i + 1; j < macs.length; j++) {
                if (macs[i].compareTo(macs[j]) > 0) {
                    String temp = macs[i];
                    macs[i] = macs[j];
                    macs[j] = temp;
                }
            }
        }
        String macstr = "";
        for (int i = 0; i < macs.length; i++) {
            String s = macs[i].toUpperCase();
            String s2 = s.replace("-", "");
            String s3 = s2.replace(":", "");
            if (s3.length() == 0) {
                continue;
            }
            if (s3.equals("000000000000")) {
                continue;
            }
            macstr += s3;
        }
        return macstr;
    }

    /**
     * Walks every address of every interface and maps each address back to its interface before
     * formatting the hardware bytes. An interface with several addresses is therefore seen several
     * times, and the HashMap step below removes the repeats. Any exception throws away everything
     * gathered and returns null rather than a partial list. The returned order comes from the
     * HashMap keys and is not sorted.
     */
    public static String[] getMacList() {
        //创建MAC地址列表
        ArrayList<String> tmpMacList = new ArrayList<String>();
        String[] macs = null;
        try {
            //使用Enumeration枚举所有的网络，包括本机所配置的IP地址
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            //用数据缓冲存储MAC地址，StringBuilder是单线程的，而StringBuffer是多线程的
            StringBuilder sb = new StringBuilder();
            while (en.hasMoreElements()) {
                NetworkInterface iface = en.nextElement();
                //获取网络接口地址的列表
                List<InterfaceAddress> addrs = iface.getInterfaceAddresses();
                //使用增强型for循环，遍历地址元组
                for (InterfaceAddress addr : addrs) {
                    //从地址中获取InetAddress类实例，getAddress方法以字节数组的在形式返回IP地址
                    InetAddress ip = addr.getAddress();
                    //获得网络接口
                    NetworkInterface network = NetworkInterface.getByInetAddress(ip);
                    if (network == null) {
                        continue;
                    }
                    //获得该网卡的MAC地址
                    byte[] mac = network.getHardwareAddress();
                    if (mac == null) {
                        continue;
                    }
                    //清空原有的数据缓冲
                    sb.delete(0, sb.length());
                    for (int i = 0; i < mac.length; i++) {
                        // %02X on a Byte prints negatives as unsigned, so -1 becomes "FF". The
                        // dash follows every byte except the last.
                        sb.append(String.format("%02X%s", mac[i], ((i < mac.length - 1) ? "-" : "")));
                    }
                    //添加到数据缓冲
                    tmpMacList.add(sb.toString());
                }
            }
        } catch (Exception e) {
            return null;
        }
        //去重
        Map<String, Object> map = new HashMap<String, Object>();
        for (String str : tmpMacList) {
            map.put(str, str);
        }

        //获得去重后的数组
        macs = map.keySet().toArray(new String[0]);
        return macs;
    }

    /**
     * Returns getMacList's result whenever /sys/class/net cannot be listed or any step throws,
     * including when the ethtool binary is absent. An interface whose first output line holds no
     * address is skipped without notice.
     */
    public static String[] getLinuxMACS() {
        ArrayList<String> tmpMacList = new ArrayList<String>();
        BufferedReader bufferedReader = null;
        Process process = null;
        String line = null;


        try {
            File file = new File("/sys/class/net/");
            File[] fileList = file.listFiles();

            //定义正则表达式,用来匹配MAC地址
            Pattern p = Pattern.compile("([0-9a-fA-F]{2})(([/\\s:-][0-9a-fA-F]{2}){5})");
            if(fileList == null){
                //如果通过/sys/class/net 失败了    使用java的 getHardwareAddress
                return getMacList();
            }else {
                for(int i = 0;i < fileList.length;i++){
                    if(fileList[i].isDirectory()){
                        //得到文件名
                        String fileName = fileList[i].getName();
                        //通过ethtool -P 读取该网卡的永久MAC地址
                        process = Runtime.getRuntime().exec("/usr/sbin/ethtool -P "+fileName);
                        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                        if ((line = bufferedReader.readLine()) != null) {
                            //使用正则表达式截取MAC
                            Matcher m = p.matcher(line);
                            // The pattern needs six hex pairs joined by '/', whitespace, ':' or
                            // '-', and the first match keeps its separators. For example, a line
                            // ending in "00:1a:2b:3c:4d:5e" yields "00:1A:2B:3C:4D:5E", whose
                            // colons summac later strips.
                            if (m.find()) {
                                tmpMacList.add(m.group(0).trim().toUpperCase());
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            //ethtool 不可用时同样使用java的 getHardwareAddress
            return getMacList();
        }
        String[] macs = null;
        //去重
        Map<String, Object> map = new HashMap<String, Object>();
        for (String str : tmpMacList) {
            map.put(str, str);
        }

        //获得去重后的数组
        macs = map.keySet().toArray(new String[0]);
        return macs;
    }

    public static void main(String args[]) throws Exception {

        System.out.println(getALLMAC());
        System.out.println(getMinMAC());
        System.out.println(getMACS());

    }


}
