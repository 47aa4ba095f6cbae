/*
 * Packs a business request into a framed message and exchanges it with a server through a Group's
 * client and serializer. makeParamList turns loose Java values into ParamEntity objects.
 * sendAndReceiveMsg puts the fixed application name first, pairs each parameter with its length
 * bytes and totals the frame length. It returns the reply's state id and body. The name bytes and
 * their length are computed once in the constructor and reused by every send.
 */
package cn.org.bjca.utils;

import bjca.org.util.LoggerUtil;

import cn.org.bjca.exceptions.CommonClientException;
import cn.org.bjca.protocol.SVSClientRecevieMessage;
import cn.org.bjca.protocol.SVSClientSendMessage;
import cn.org.bjca.tcp.Group;
import cn.org.bjca.tcp.bean.MessageEntity;
import cn.org.bjca.tcp.bean.ParamEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClientSendUtil {
    private byte[] appNameByte;
    private byte[] appNameLengthByte;

    public ClientSendUtil() {
        try {
            this.appNameByte = "BJCADevice".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.appNameLengthByte = ArrayByteUtil.intToByte(appNameByte.length);
    }

    public MessageEntity sendAndReceiveMsg(Group group, int businessId, List paramEntries) throws CommonClientException {

        List<Object> paramList = new ArrayList<Object>();
        SVSClientRecevieMessage receiveMessage;
        int version = 2;
        int stateId = 0;
        // Counts sixteen header bytes, four for each length field (one per parameter plus one for
        // the app name), and the app name itself; the loop then adds each parameter's byte length.
        // With a 10-byte name and two parameters of 3 and 4 bytes: 16 + 3*4 + 10 = 38, then 38 + 7
        // = 45.
        int totalLength = 16 + (paramEntries.size() + 1) * 4 + this.appNameByte.length;
        // Length fields and bodies count as separate entries, matching the two adds per parameter
        // below, so two parameters give 2 * 3 = 6.
        int paramNum = 2 * (paramEntries.size() + 1);

        //第一个参数是应用名字所以需要特殊处理
        paramList.add(this.appNameLengthByte);
        paramList.add(this.appNameByte);

        Iterator iter = paramEntries.iterator();
        ParamEntity paraEn;
        byte[] param;
        byte[] lengthByte;
        int paramLength;
        while (iter.hasNext()) {


            paraEn = (ParamEntity) iter.next();
            param = paraEn.toBytes();
            paramLength = param.length;
            lengthByte = ArrayByteUtil.intToByte(paramLength);

            totalLength += paramLength;
            paramList.add(lengthByte);
            paramList.add(param);
        }

        SVSClientSendMessage clientSendMessage = new SVSClientSendMessage(totalLength, version, businessId, stateId, paramNum, paramList);
        // The reply is cast to SVSClientRecevieMessage. A null reply is logged and turned into
        // CommonClientException instead of being wrapped.
        receiveMessage = (SVSClientRecevieMessage) group.getNioClient().send(clientSendMessage, group.getSerializer());
        if(receiveMessage == null){
            LoggerUtil.errorlog("businessId = " + businessId + " 服务端返回为空!");
            throw new CommonClientException("businessId = " + businessId + "exchange data with server error");
        }
        return new MessageEntity(receiveMessage.getStateId(), receiveMessage.getParamBody());
    }


    /**
     * Maps each argument by its runtime type. A null argument becomes an empty byte array, so it
     * still takes a slot with length zero. A null varargs array gives an empty list. Any other
     * type, such as a Long, stops the whole conversion with CommonClientException.
     */
    public ArrayList<ParamEntity> makeParamList(Object... paramObjs) throws CommonClientException {
        int paramNum = 0;
        ParamEntity paramEntry = null;
        if(paramObjs != null){
           paramNum =  paramObjs.length;
        }
        ArrayList<ParamEntity> paramList = new ArrayList<ParamEntity>(paramNum);
        if (paramNum != 0) {
            for (Object paramObj : paramObjs) {
                if (paramObj == null) {
                    paramEntry = new ParamEntity(new byte[0]);
                } else if (paramObj instanceof String) {
                    paramEntry = new ParamEntity((String) paramObj);
                } else if (paramObj instanceof Boolean) {
                    paramEntry = new ParamEntity((Boolean) paramObj);
                } else if (paramObj instanceof byte[]) {
                    paramEntry = new ParamEntity((byte[]) paramObj);
                } else if (paramObj instanceof Integer) {
                    paramEntry = new ParamEntity((Integer) paramObj);
                } else {
                    throw new CommonClientException("param convert error:not supported param type[" + paramObj.getClass() + "]");
                }
                paramList.add(paramEntry);
            }
        }

        return paramList;
    }



}
