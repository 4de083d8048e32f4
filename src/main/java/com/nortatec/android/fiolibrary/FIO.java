/*
 * Client for a SOAP 1.1 file service: FileExists, FileRead and FileWrite each build a request in
 * one namespace, picking a "Local" or plain operation name from bLocal. Each request is sent
 * through CallWebServiceWithRetry, which calls CallWebService and can repeat it on connect
 * timeouts. CallWebService stores the reply body in m_oSoapResponse, and the public method reads
 * it straight afterwards, so calls on one instance must not overlap. Each public method returns 0
 * on success and 1 otherwise, with the reason in LastError and any results written into the holder
 * object passed in.
 */
package com.nortatec.android.fiolibrary;

import android.util.Base64;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class FIO {

    public FIO(String sURL) {
        // Endpoint URL handed to every HttpTransportSE this instance creates.
        m_sURL = sURL;
    }

    private String m_sURL;
    /**
     * Also the prefix of every SOAP action, which takes the form namespace + "/" + method.
     */
    private static String m_sNameSpace = "http://nortatec.com/FIO/FIOService";
    /**
     * Reply body of the latest successful call; it is overwritten by each call.
     */
    private SoapObject m_oSoapResponse;

    /**
     * Milliseconds passed to HttpTransportSE. The retry check also matches this value in the error
     * text, as "after 30000ms" with the default.
     */
    private int m_iTimeout = 30000;
    public int getTimeout() {return m_iTimeout;}
    public void setTimeout(int value) {m_iTimeout = value;}

    private boolean m_bRetryOnTimeout = true;
    public boolean getRetryOnTimeout() {return m_bRetryOnTimeout;}
    public void setRetryOnTimeout(boolean value) {m_bRetryOnTimeout = value;}

    /**
     * Extra attempts after the first one, so the default of 1 allows at most two calls.
     */
    private int m_iRetryOnTimeoutCount = 1;
    public int getRetryOnTimeoutCount() {return m_iRetryOnTimeoutCount;}
    public void setRetryOnTimeoutCount(int value) {m_iRetryOnTimeoutCount = value;}


    private String m_sLastError = "";
    public String LastError() {return m_sLastError;}


    /**
     * Wraps one named, typed value so ksoap2 can serialize it into the request body.
     */
    private void AddProperty(SoapObject oRequest, String sName, Object oValue, Type oType) {
        PropertyInfo prop = new PropertyInfo();
        prop.setName(sName);
        prop.setValue(oValue);
        prop.setType(oType);
        oRequest.addProperty(prop);
    }


    /**
     * Retries only when the first failure's message contains both "failed to connect to" and
     * "after <timeout>ms", compared case-insensitively, so it depends on the wording of the
     * exception text. Once that first failure qualifies, later attempts repeat on any failure
     * until one succeeds or the count is used up. Each failed retry resets LastError in
     * CallWebService and then adds "*", so a failed retry leaves exactly one leading "*". With a
     * count of 2 and every call failing, three calls run.
     */
    private int CallWebServiceWithRetry(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException {
        int iRet;
        int iRetryOnTimeoutCount;

        iRetryOnTimeoutCount = 0;
        iRet = CallWebService(sSoapAction, oRequest);
        if (iRet != 0) {
            // Retry only when the call failed because of a connect timeout
            if (m_bRetryOnTimeout && m_sLastError.toLowerCase(Locale.getDefault()).contains("failed to connect to".toLowerCase(Locale.getDefault())) &&
                    m_sLastError.toLowerCase(Locale.getDefault()).contains(("after " + m_iTimeout + "ms").toLowerCase(Locale.getDefault()))) {
                while ((iRet != 0) && (iRetryOnTimeoutCount < m_iRetryOnTimeoutCount)) {
                    iRet = CallWebService(sSoapAction, oRequest);
                    if (iRet != 0) {m_sLastError = "*" + m_sLastError; }
                    iRetryOnTimeoutCount++;
                }
            }
        }

        return iRet;
    }

    /**
     * Builds a fresh envelope and transport for each call. The envelope and transport are built
     * each time, and MarshalBase64 is registered before the request is attached so byte[]
     * properties go out as base64. Every exception is caught here, so the declared IOException and
     * XmlPullParserException do not reach callers. A null reply body counts as failure.
     */
    private int CallWebService(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException {
        int iResult = 1;

        try {
            SoapSerializationEnvelope oEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            new MarshalBase64().register(oEnvelope);
            // Makes ksoap2 use .NET-style element namespaces for the request.
            oEnvelope.dotNet = true;
            oEnvelope.setOutputSoapObject(oRequest);

            HttpTransportSE oAndroidHttpTransport = new HttpTransportSE(m_sURL, m_iTimeout);

            oAndroidHttpTransport.call(sSoapAction, oEnvelope);

            m_oSoapResponse = (SoapObject) oEnvelope.bodyIn;

            if (m_oSoapResponse == null) {
                m_sLastError = "Null response object returned";
                iResult = 1;
            } else {
                iResult = 0;
            }


        } catch (Exception e) {
            e.printStackTrace();
            m_sLastError = "Error: " + e.getMessage();
            iResult = 1;
        }

        return iResult;

    }

    /**
     * Sends the file name as N, along with placeholder F=false and E="" values. Found is set only
     * on the success path, so after a failure it keeps its previous value.
     */
    public int FileExists(boolean bLocal, FIOFileExistsObj oFileExistsObj) {
        int iResult = 1;

        String sMethodName;
        if (bLocal) {
            sMethodName = "XLocal";
        } else {
            sMethodName = "X";
        }

        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {

            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);

            AddProperty(oSoapRequest, "N", oFileExistsObj.getFileName(), String.class); // FileName
            AddProperty(oSoapRequest, "F", false, Boolean.class); // Found
            AddProperty(oSoapRequest, "E", "", String.class); // Error message

            int iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
            if (iRet != 0) {
                iResult = iRet;
            } else {
                oFileExistsObj.setErrorStr(m_oSoapResponse.getPropertyAsString("E").toString());

                // Error text of two characters or fewer, or "anyType{}", which is what an empty
                // element becomes as a string, counts as no error. "" takes the success path,
                // while "File locked" returns 1 and copies that text into LastError.
                if ((oFileExistsObj.getErrorStr().length() > 2) && (!oFileExistsObj.getErrorStr().equals("anyType{}"))) {
                    m_sLastError = oFileExistsObj.getErrorStr();
                } else {
                    // Boolean.valueOf yields true only for "true", ignoring case, so any other
                    // text sets Found to false.
                    oFileExistsObj.setFound(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("F").toString()));
                    iResult = 0;
                }
            }

        } catch (Exception e) {
            m_sLastError = "Error: " + e.getMessage();
        }

        return iResult;

    }


    /**
     * Gets the file content as base64 in property C and decodes it into bytes in the holder. It
     * uses the same error-text test as FileExists.
     */
    public int FileRead(boolean bLocal, FIOFileReadObj oFileReadObj) {
        int iResult = 1;

        String sMethodName;
        if (bLocal) {
            sMethodName = "RLocal";
        } else {
            sMethodName = "R";
        }

        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {

            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);

            AddProperty(oSoapRequest, "N", oFileReadObj.getFileName(), String.class); // FileName
            AddProperty(oSoapRequest, "E", "", String.class); // Error message

            int iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
            if (iRet != 0) {
                iResult = iRet;
            } else {
                oFileReadObj.setErrorStr(m_oSoapResponse.getPropertyAsString("E").toString());

                if ((oFileReadObj.getErrorStr().length() > 2) && (!oFileReadObj.getErrorStr().equals("anyType{}"))) {
                    m_sLastError = oFileReadObj.getErrorStr();
                } else {
                    String sBase64Data = m_oSoapResponse.getPropertyAsString("C");
                    // An empty or "anyType{}" content still counts as success, but it leaves the
                    // holder's existing data untouched instead of clearing it.
                    if (!sBase64Data.isEmpty() && !sBase64Data.equals("anyType{}")) {
                        byte[] oData = Base64.decode(sBase64Data, Base64.DEFAULT);
                        oFileReadObj.setData(oData);
                    }
                    iResult = 0;
                }
            }

        } catch (Exception e) {
            m_sLastError = "Error: " + e.getMessage();
        }

        return iResult;

    }


    /**
     * Uploads the holder's bytes as property C, sent as base64 by the MarshalBase64 registration
     * in CallWebService. On success the server returns only the error text, which must be empty
     * for the method to return 0.
     */
    public int FileWrite(boolean bLocal, FIOFileReadObj oFileReadObj) {
        int iResult = 1;

        String sMethodName;
        if (bLocal) {
            sMethodName = "WLocal";
        } else {
            sMethodName = "W";
        }

        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {

            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);

            AddProperty(oSoapRequest, "N", oFileReadObj.getFileName(), String.class); // FileName
            AddProperty(oSoapRequest, "C", oFileReadObj.getData(), byte[].class); // Data
            AddProperty(oSoapRequest, "E", "", String.class); // Error message

            int iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
            if (iRet != 0) {
                iResult = iRet;
            } else {
                oFileReadObj.setErrorStr(m_oSoapResponse.getPropertyAsString("E").toString());

                if ((oFileReadObj.getErrorStr().length() > 2) && (!oFileReadObj.getErrorStr().equals("anyType{}"))) {
                    m_sLastError = oFileReadObj.getErrorStr();
                } else {
                    iResult = 0;
                }
            }

        } catch (Exception e) {
            m_sLastError = "Error: " + e.getMessage();
        }

        return iResult;

    }



}
