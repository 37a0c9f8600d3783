/*
 * Mutable holder for the outcome of one transmit, filled by SCardWraper and rendered as JSON; the
 * -1 and null defaults mark fields that were never set.
 */
package com.branetix.gureidentivlib;

public class BuferWithLog {
    public String Log = "";
    public long ResponseCode = -1;
    public byte[] Response = null;
    public int BytesReturned= -1;


    public int getBytesReturned(){
        return this.BytesReturned;
    }
    public void setBytesReturned(int bytes){
        this.BytesReturned= bytes;
    }
    public String getLog() {
        return this.Log;
    }
    /**
     * Appends rather than replaces, so two calls with "a" and "b" leave Log as "ab".
     */
    public void setLog(String log){
        this.Log += log;
    }

    public long getResponseCode(){
        return this.ResponseCode;
    }
    public void setResponseCode(long responseCode) { this.ResponseCode = responseCode; }

    public byte[] getResponse(){
        return this.Response;
    }
    public void setResponse(byte[] Response) { this.Response = Response; }
}
