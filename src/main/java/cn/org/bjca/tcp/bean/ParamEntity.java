/*
 * Wraps one request parameter of type String, int, byte[] or boolean and turns it into the bytes
 * that are written after that parameter's length prefix. toBytes and getLength test the same
 * runtime types in the same order, so for any supported value getLength equals toBytes().length.
 */
package cn.org.bjca.tcp.bean;

import cn.org.bjca.utils.ArrayByteUtil;

import java.io.UnsupportedEncodingException;

public class ParamEntity {
    //不能为空

    private Object param = null;


    public ParamEntity(String strPara) {
        param = strPara;
    }

    public ParamEntity(int intPara) {
        param = intPara;
    }

    public ParamEntity(byte[] bytePara) {
        param = bytePara;
    }

    public ParamEntity(boolean booPara) {
        param = booPara;
    }

    /**
     * Strings are encoded as UTF-8 and byte arrays are returned as the same array. Booleans become
     * one byte: 0x01 for true, 0x00 for false.
     */
    public byte[] toBytes(){
        byte[] retBytes = null;
        if(param instanceof Integer){
            retBytes =  ArrayByteUtil.intToByte((Integer)param);
        }else if(param instanceof String){
            try {
                retBytes = ((String)param).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else if(param instanceof byte[]){
            retBytes = (byte[])param;
        }else if(param instanceof Boolean){
            byte isSuccessByte = (boolean)param ? (byte)(0x01 ) : (byte)0x00;
            byte[] outDataByte = new byte[1];
            outDataByte[0] = isSuccessByte;
            retBytes = outDataByte;
        }

        return retBytes;
    }

    /**
     * Booleans are counted as 1 without building an array. Other types are encoded just to measure
     * them, so a String of three Chinese characters gives 9.
     */
    public int getLength() throws UnsupportedEncodingException {
        int length = 0;
        if(param instanceof Integer){
            byte[] retBytes =  ArrayByteUtil.intToByte((Integer)param);
            length = retBytes.length;
        }else if(param instanceof String){
             byte[] retBytes = ((String)param).getBytes("UTF-8");
             length = retBytes.length;
        }else if(param instanceof byte[]){
            byte[] retBytes = (byte[])param;
            length = retBytes.length;
        }else if(param instanceof Boolean){
            length = 1;
        }

        return length;
    }
}
