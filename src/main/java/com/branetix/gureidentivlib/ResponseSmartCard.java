/*
 * Pairs a numeric status with a list of strings, set through the constructor or the setters; the
 * list reference is stored as given, so later changes to that list show through getResponse.
 */
package com.branetix.gureidentivlib;

import java.util.ArrayList;

public class ResponseSmartCard {

    public ResponseSmartCard(long smartcardResponse, ArrayList<String> response){
        this.ResponseCode = smartcardResponse;
        this.Response = response;
    }

    public long ResponseCode;
    public ArrayList<String> Response;


    public long getResponseCode(){
        return this.ResponseCode;
    }
    public void setResponseCode(long responseCode) { this.ResponseCode = responseCode; }

    public ArrayList<String> getResponse(){
        return this.Response;
    }
    public void setResponse(ArrayList<String> Response) { this.Response = Response; }
}
