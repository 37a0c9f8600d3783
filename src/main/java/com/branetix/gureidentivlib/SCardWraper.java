/*
 * Runs smart-card operations through a SCard object and turns each outcome into a plain value: a
 * reader list, a JSON string for one transmit, or a numeric card-state code. TransmitJson fills a
 * BuferWithLog from the transmit and hands it, with the sent command, to GetBuferWithLog, which
 * renders the JSON with Base64 for the reply and the command. The class has no fields, so calls
 * share no state here.
 */
package com.branetix.gureidentivlib;

import android.content.Context;

import com.zaldalio.libs.SCard;

import java.util.ArrayList;
import java.util.Base64;

public class SCardWraper {

    /**
     * Returns a new list on each call; on any exception the partly filled list is dropped for an
     * empty one, so callers get the full result or nothing, never null.
     */
    public ArrayList<String> ListReaders(Context context, SCard sCard) {

        ArrayList<String> availableReaders = new ArrayList<String>();
        try{
              sCard.SCardListReaders(context,availableReaders);
            }catch(Exception e){
                availableReaders = new ArrayList<String>();}
        return availableReaders;
    }

    /**
     * commandLength sets the input size handed to the transmit, while the Header field always
     * encodes the whole command array.
     */
    public String TransmitJson(SCard sCard ,byte[] command, int commandLength){

        BuferWithLog result = new BuferWithLog();

        int bytesReturned = -1;
        byte[] responseData = null;

        try {

            long smartcardResponse = 0;
            SCard.SCardIOBuffer ioBBuffer = sCard. new SCardIOBuffer();


        /* set information to the input/output buffer*/
            ioBBuffer.setAbyInBuffer(command);
            ioBBuffer.setnInBufferSize(commandLength);
            // Fixed 300000-byte receive area; on success the reply is trimmed to the returned
            // count.
            ioBBuffer.setAbyOutBuffer(new byte[300000]);
            ioBBuffer.setnOutBufferSize(300000);
            ioBBuffer.setnBytesReturned(0);


           /* send the transmit */
            smartcardResponse = sCard.SCardTransmit(ioBBuffer);
            // Stored before the status check, so a non-zero status still reaches the JSON, with
            // BytesReturned left at its -1 default.
            result.setResponseCode(smartcardResponse);

            bytesReturned= ioBBuffer.getnBytesReturned();
            responseData = ioBBuffer.getAbyOutBuffer();


/*
 *Transmit succeeded
 */
            if (smartcardResponse == 0) {

                 // Copies only the bytes the transmit reported, so a two-byte reply 90 00 becomes
                 // Response "kAA=" rather than the whole buffer encoded.
                 byte[] byResponse = new byte[ioBBuffer.getnBytesReturned()];
                byte[] AbyOutBuffer = ioBBuffer.getAbyOutBuffer();

                if(ioBBuffer.getnBytesReturned() >= 0){


                    for (int i = 0; i < ioBBuffer.getnBytesReturned(); i++) {
                        byResponse[i] = AbyOutBuffer[i];
                    }

                    result.setResponse(byResponse);
                    result.setLog("Funciona");
                    result.setResponseCode(smartcardResponse);
                    result.setBytesReturned(ioBBuffer.getnBytesReturned());

                }
                else{
                    result.setResponse(null);
                    result.setLog("No funciona el transmit interno"+ smartcardResponse);
                    result.setResponseCode(smartcardResponse);
                    ioBBuffer.setnBytesReturned(-1);
                    return GetBuferWithLog(result, command);
                }
            }

        }catch (Exception e){

            // Keeps whatever was read before the exception: the full output buffer if the transmit
            // returned, otherwise null. ResponseCode stays -1 if the transmit did not return.
            result.setResponse(responseData);
            // A null exception message is appended as the text "null" by string concatenation.
            result.setLog(e.getMessage());
            result.setBytesReturned(bytesReturned);
        }

        // Also reached on a non-zero status, where result holds that status, a null Response and an
        // empty Log.
        return GetBuferWithLog(result, command);
    }

    /**
     * Fills the placeholders in order by plain text replacement. Log goes in first, so any "{1}"
     * to "{4}" inside it gets replaced too. A null Response gives an empty one.
     */
    private String GetBuferWithLog(BuferWithLog buferWithLog, byte[] command )
    {
        String output = "";
        try {
            // ResponseCode is written as a bare number while BytesReturned is quoted; a call
            // sending 00 A4 that gets 90 00 yields Log "Funciona", ResponseCode 0, Response
            // "kAA=", BytesReturned "2", Header "AKQ=".
            output = "{\n" +
                    "    \"Log\": \"{0}\",\n" +
                    "    \"ResponseCode\": {1},\n" +
                    "    \"Response\": \"{2}\",\n" +
                    "    \"BytesReturned\": \"{3}\",\n" +
                    "    \"Header\": \"{4}\"\n" +
                    "}";

            // backslashes, quotes and line breaks in Log are escaped to keep the JSON valid
            output = output.replace("{0}", buferWithLog.getLog().replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"));
            output = output.replace("{1}", String.valueOf(buferWithLog.getResponseCode()));
            output = output.replace("{2}", Base64.getEncoder().encodeToString(
                    buferWithLog.getResponse() == null ? new byte[0] : buferWithLog.getResponse()));
            output = output.replace("{3}", String.valueOf(buferWithLog.getBytesReturned()));
            output = output.replace( "{4}", Base64.getEncoder().encodeToString(command));
        }
        catch (Exception ex)
        {
            // Fallback keeps the same layout but reports -1 for the code and the byte count and an
            // empty Response, still encoding the command as Header.
            output = "{\n" +
                    "    \"Log\": \"{0}\",\n" +
                    "    \"ResponseCode\": {1},\n" +
                    "    \"Response\": \"{2}\",\n" +
                    "    \"BytesReturned\": \"{3}\",\n" +
                    "    \"Header\": \"{4}\"\n" +
                    "}";

            output = output.replace("{0}", ex.getMessage());
            output = output.replace("{1}", "-1");
            output = output.replace("{2}", Base64.getEncoder().encodeToString(new byte[0]));
            output = output.replace("{3}", "-1");
            output = output.replace( "{4}", Base64.getEncoder().encodeToString(command));
        }
        return output;
    }

    /**
     * Returns 0 when the reader reports exactly the changed and present flags, and also when the
     * changed flag is clear; -1 for other changed states, -2 when the status call fails, -3 on any
     * exception.
     */
    public long IsConectedCard(SCard sCard, String reader) {

        try {
            SCard.SCARD_READERSTATE[] readerStates = new SCard.SCARD_READERSTATE[5];
            readerStates[0] = sCard.new SCARD_READERSTATE();
            // 0: current state not known to the caller
            readerStates[0].setnCurrentState(0);
            readerStates[0].setSzReader(reader);

            if (sCard.SCardGetStatusChange(0, readerStates,1) == 0)
            {
                // 2: state-changed flag, 32: card present
                if ((readerStates[0].getnEventState() & 2) == 2){
                    // Clearing the changed bit leaves only the other flags, so event state 34
                    // becomes 32 and takes the card branch, while 0x122 becomes 0x120 and returns
                    // -1.
                    readerStates[0].setnEventState(readerStates[0].getnEventState() - 2);
                    if (readerStates[0].getnEventState() == 32)
                    {
                        String stAtr = "";
                        for (int index = 0; index < readerStates[0].getnAtr(); index++){
                            // Bytes below 16 get a leading 0 so each takes two hex digits; the &
                            // 0xFF on the other branch keeps a byte such as 0xA0 from printing as
                            // ffffffa0.
                            if ((readerStates[0].getabyAtr()[index] & 0xFF) < 16)
                                stAtr = stAtr.toUpperCase() + "0" + Integer.toHexString(readerStates[0].getabyAtr()[index]) + " ";
                            else
                                stAtr = stAtr.toUpperCase() + Integer.toHexString(readerStates[0].getabyAtr()[index] & 0xFF)+ " ";
                        }
                    }else{
                        return -1;
                    }
                }
            }else {
                return -2;
            }
        }catch (Exception ex){
            return -3;
        }
        return 0;
    }
}
