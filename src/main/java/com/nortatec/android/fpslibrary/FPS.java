/*
 * Client for a SOAP 1.1 service reached over HTTP with ksoap2. Each public method copies fields
 * from a caller-supplied object into a request, sends it through CallWebServiceWithRetry, and
 * writes the reply's fields back onto that same object. CallWebService stores the reply body in
 * m_oSoapResponse, which the public method then reads directly or through the ParseReturn helpers,
 * so a reply must be read before the next call on this instance replaces it. Every public call
 * returns 0 for success and 1 for failure, and the reason is kept for LastError(). Most methods
 * also turn a false Success field from the server into 1. UserVerifyAndCheck and
 * doDeviceRegistration chain several service calls, and UserVerifyAndCheck polls until the server
 * stops reporting pending.
 */
package com.nortatec.android.fpslibrary;

import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instances are stateful: the last reply and the last error live in fields, so calls on one
 * instance must run one at a time. Results come back through the argument objects rather than
 * return values.
 */
@SuppressWarnings({"ConstantConditions", "unused"})
public class FPS {
    // Endpoint given to a new HttpTransportSE on every call, so it is read at call time and not at
    // construction of a connection.
    private String m_sURL;
    // Serves two purposes: it is the namespace of every request element, and with "/" plus the
    // method name it forms the SOAPAction. For example, SearchWSQ sends the action namespace +
    // "/SearchWSQ".
    private static String m_sNameSpace = "http://nortatec.com/FPS/FPSService";
    // Body of the most recent reply that was not a SoapFault. A fault or an exception leaves the
    // previous reply here, so it is only meaningful right after a call that returned 0.
    private SoapObject m_oSoapResponse;
    // Used both as the HTTP timeout and inside the text that CallWebServiceWithRetry matches to
    // spot a connect timeout. With 30000 it looks for "after 30000ms".
    private int m_iTimeout = 30000; //ms
    // When false, a failed call is reported at once with no second attempt.
    private boolean m_bRetryOnTimeout = true;
    // Number of extra attempts after the first one. With 1 a timed-out request is sent at most
    // twice.
    private int m_iRetryOnTimeoutCount = 1;
    // Set on every failure path but not cleared by a success, so it describes the latest failure
    // only when the last call returned nonzero.
    private String m_sLastError = "";

    // Stores the URL only; no network traffic happens until the first service method runs.
    public FPS(String sURL) {
        m_sURL = sURL;
    }

    // Read this after a nonzero return; retried failures carry one leading "*" per failed retry.
    public String LastError() {
        return(m_sLastError);
    }

    public int getTimeout() {
        return(m_iTimeout);
    }
    // Takes effect on the next call, because each call builds its transport and its retry match
    // text from the current value.
    public void setTimeout(int value) {
        m_iTimeout = value;
    }

    public boolean getRetryOnTimeout() {
        return(m_bRetryOnTimeout);
    }
    public void setRetryOnTimeout(boolean value) {
        m_bRetryOnTimeout = value;
    }

    public int getRetryOnTimeoutCount() {
        return(m_iRetryOnTimeoutCount);
    }
    // Zero or a negative value makes the retry loop run no iterations, so retrying is effectively
    // off even if getRetryOnTimeout() is true.
    public void setRetryOnTimeoutCount(int value) {
        m_iRetryOnTimeoutCount = value;
    }

    //region Private Methods
    private void AddProperty(SoapObject oRequest,String sName,Object oValue,Type oType) {
        // The explicit type tells ksoap2 how to serialize the value. Integer.class values go out
        // as ints, and byte[].class values depend on the MarshalBase64 registered in
        // CallWebService to be sent as base64.
        PropertyInfo prop = new PropertyInfo();
        prop.setName(sName);
        prop.setValue(oValue);
        prop.setType(oType);
        oRequest.addProperty(prop);
    }

    // Makes one call, and retries only if the first failure looks like a connect timeout whose
    // text names the configured timeout. Other errors such as SOAP faults or null bodies return 1
    // immediately. Later attempts do not re-check the error kind, so any failure during retries
    // keeps the loop going until the count runs out.
    private int CallWebServiceWithRetry(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException {
        boolean bRetry = false;
        int iRetryOnTimeoutCount = 0;
        int iRet = CallWebService(sSoapAction, oRequest);
        if(iRet != 0 && m_bRetryOnTimeout) {
            // Both fragments must appear, compared in lower case. For example, with m_iTimeout
            // 30000, "Error: ...failed to connect to host... after 30000ms" qualifies, while a
            // read timeout or a message showing another millisecond value does not.
            if(m_sLastError.toLowerCase(Locale.getDefault()).contains("failed to connect to".toLowerCase(Locale.getDefault())) &&
               m_sLastError.toLowerCase(Locale.getDefault()).contains(("after " + m_iTimeout + "ms").toLowerCase(Locale.getDefault()))) {
                bRetry = true;
            }
        }

        if(bRetry) {
            // With m_iRetryOnTimeoutCount 2 and every attempt failing, CallWebService runs three
            // times. The loop stops at the first attempt that returns 0.
            while (iRet != 0 && iRetryOnTimeoutCount < m_iRetryOnTimeoutCount) {
                iRet = CallWebService(sSoapAction, oRequest);
                if(iRet != 0) {
                    // Each failed retry overwrites m_sLastError in CallWebService, and this line
                    // then adds one more "*" to the front. With two failed retries the final text
                    // reads "*Error: ...", because earlier stars are lost when the message is
                    // replaced.
                    m_sLastError = "*" + m_sLastError;  //so can tell how many retries occurred
                }
                iRetryOnTimeoutCount++;
            }
        }

        return(iRet);
    }

    // Performs one SOAP exchange and classifies the outcome. A SoapFault or a null body gives 1
    // with a message. A SoapObject body is stored and gives 0. Any thrown exception, including the
    // declared IO and parser ones, is caught here and gives 1.
    private int CallWebService(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException {

        int iRet;

        try {
            // A fresh envelope per call, so no state carries over between requests.
            SoapSerializationEnvelope oEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Without this registration, byte[] properties added by AddProperty would have no
            // serializer for base64 output.
            new MarshalBase64().register(oEnvelope);  //need this to deal with byte[] (base64)
            // Switches ksoap2's encoding mode for the request body; changing it changes the XML
            // the server receives.
            oEnvelope.dotNet = true;
            oEnvelope.setOutputSoapObject(oRequest);
            // Built with the current URL and timeout, so changes through setTimeout apply from the
            // next call on.
            HttpTransportSE oHttpTransport = new HttpTransportSE(m_sURL, m_iTimeout);
            oHttpTransport.call(sSoapAction, oEnvelope);
            // A fault body is checked before the cast below, because a SoapFault would otherwise
            // fail that cast.
            if(oEnvelope.bodyIn instanceof SoapFault) {
                SoapFault oSoapFault = (SoapFault)oEnvelope.bodyIn;
                m_sLastError = "SoapFault occured: " + oSoapFault.faultstring;
                iRet = 1;  //failure
            }
            else {
                // If bodyIn is some other type, the cast throws ClassCastException, which the
                // catch below turns into 1.
                m_oSoapResponse = (SoapObject) oEnvelope.bodyIn;
                if (m_oSoapResponse == null) {
                    m_sLastError = "Null response object returned";
                    iRet = 1;  //failure
                }
                else {
                    iRet = 0;  //success
                }
            }
        }
        catch(Exception e) {
            // Uses toString, so the message includes the exception class name as well as its
            // message. This is the text the timeout match in CallWebServiceWithRetry inspects.
            m_sLastError = "Error: " + e.toString();
            iRet = 1;  //failure
        }

        return(iRet);
    }

    // Reads exactly iNumItems children of the named reply element, with the count taken from a
    // separate count field in the reply rather than from the element itself. A count larger than
    // the number of children makes getPropertyInfo fail, and the public caller's catch reports
    // that as 1.
    private String[] ParseReturnStringArray(String sProperty, int iNumItems) {

        SoapObject oSoapObject = (SoapObject)m_oSoapResponse.getProperty(sProperty);
        ArrayList<String> oArrString = new ArrayList<>();
        for(int i = 0; i < iNumItems; i++) {
            PropertyInfo oPropertyInfo = new PropertyInfo();
            oSoapObject.getPropertyInfo(i,oPropertyInfo);
            // Any child not typed SoapPrimitive becomes "" so positions stay aligned. Children
            // "A", then a non-primitive, then "C" give ["A", "", "C"].
            if(oPropertyInfo.getType() == SoapPrimitive.class) {
                oArrString.add(oPropertyInfo.getValue().toString());
            }
            else {
                oArrString.add("");  //blank string for null
            }
        }

        // Converts through a presized array so the result type is String[] rather than Object[].
        String[] sArrString = new String[oArrString.size()];
        sArrString = oArrString.toArray(sArrString);
        return(sArrString);
    }

    // Same conversion as the overload above, but the length comes from the element's own child
    // count, so it cannot index past the end.
    private String[] ParseReturnStringArray(String sProperty) {

        SoapObject oSoapObject = (SoapObject)m_oSoapResponse.getProperty(sProperty);
        ArrayList<String> oArrString = new ArrayList<>();
        for(int i = 0; i < oSoapObject.getPropertyCount(); i++) {
            PropertyInfo oPropertyInfo = new PropertyInfo();
            oSoapObject.getPropertyInfo(i,oPropertyInfo);
            if(oPropertyInfo.getType() == SoapPrimitive.class) {
                oArrString.add(oPropertyInfo.getValue().toString());
            }
            else {
                oArrString.add("");  //blank string for null
            }
        }

        String[] sArrString = new String[oArrString.size()];
        sArrString = oArrString.toArray(sArrString);
        return(sArrString);
    }

    // Builds an int array from the named element's children. A non-primitive child becomes 0. A
    // primitive child whose text is not an integer throws NumberFormatException, and the public
    // caller's catch reports that as 1.
    private int[] ParseReturnIntArray(String sProperty) {

        SoapObject oSoapObject = (SoapObject)m_oSoapResponse.getProperty(sProperty);
        ArrayList<Integer> oArrInt = new ArrayList<>();
        for(int i = 0; i < oSoapObject.getPropertyCount(); i++) {
            PropertyInfo oPropertyInfo = new PropertyInfo();
            oSoapObject.getPropertyInfo(i,oPropertyInfo);
            if(oPropertyInfo.getType() == SoapPrimitive.class) {
                oArrInt.add(Integer.valueOf(oPropertyInfo.getValue().toString()));
            }
            else {
                oArrInt.add(0);  //0 for null
            }
        }

        return(buildIntArray(oArrInt));
    }

    // Unboxes in list order. The parsers add a value for every child, so the list holds no nulls
    // to unbox.
    private int[] buildIntArray(List<Integer> integers) {
        int[] ints = new int[integers.size()];
        int i = 0;
        for (Integer oInteger : integers) {
            ints[i++] = oInteger;
        }
        return(ints);
    }

     // Builds a boolean array from the named element's children; a non-primitive child becomes
     // false.
     private boolean[] ParseReturnBoolArray(String sProperty) {

        SoapObject oSoapObject = (SoapObject)m_oSoapResponse.getProperty(sProperty);
        ArrayList<Boolean> oArrBool = new ArrayList<>();
        for(int i = 0; i < oSoapObject.getPropertyCount(); i++) {
            PropertyInfo oPropertyInfo = new PropertyInfo();
            oSoapObject.getPropertyInfo(i,oPropertyInfo);
            if(oPropertyInfo.getType() == SoapPrimitive.class) {
                // Boolean.valueOf is true only for "true" in any case. "True" gives true, while
                // "1" or "yes" give false.
                oArrBool.add(Boolean.valueOf(oPropertyInfo.getValue().toString()));
            }
            else {
                oArrBool.add(false);  //false for null
            }
        }

        return(buildBoolArray(oArrBool));
    }

    // Unboxes in list order; every element comes from a parser that adds a non-null Boolean.
    private boolean[] buildBoolArray(List<Boolean> booleans) {
        boolean[] bools = new boolean[booleans.size()];
        int i = 0;
        for (Boolean oBoolean : booleans) {
            bools[i++] = oBoolean;
        }
        return(bools);
    }
    //endregion

    //region Public Methods

    //region Device
    //region Device Registration
    @SuppressWarnings("UnusedReturnValue")
    public int DeviceRegistration(FPSDeviceRegistrationObj oDeviceRegistrationObj) {

        // Pattern shared by the public calls: build a request named after the method, add the
        // input fields, call with retry, copy Success and ErrorStr back, and turn a false Success
        // into 1 with a prefixed message. Any exception, such as a missing reply property, gives
        // 1.
        String sMethodName = "DeviceRegistration";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            // Property names and their order must match what the service's DeviceRegistration
            // operation reads; they are sent as strings.
            AddProperty(oSoapRequest, "Machine", oDeviceRegistrationObj.getMachine(), String.class);
            AddProperty(oSoapRequest, "MachineType", oDeviceRegistrationObj.getMachineType(), String.class);
            AddProperty(oSoapRequest, "UserName", oDeviceRegistrationObj.getUserName(), String.class);
            AddProperty(oSoapRequest, "DeviceId", oDeviceRegistrationObj.getDeviceId(), String.class);
            AddProperty(oSoapRequest, "DeviceType", oDeviceRegistrationObj.getDeviceType(), String.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                // ErrorStr is copied onto the object even on success, so callers can inspect it
                // either way.
                oDeviceRegistrationObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oDeviceRegistrationObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                // A transport-level success with Success=false still counts as failure, and the
                // server's own text is kept in the message.
                if (!oDeviceRegistrationObj.getSuccess()) {
                    m_sLastError = "Server error on registration: " + oDeviceRegistrationObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            // getMessage can be null, in which case string concatenation yields "Error: null".
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }

    @SuppressWarnings("UnusedReturnValue")
    public int DeviceRegistrationResults(FPSDeviceRegistrationResultsObj oDeviceRegistrationResultsObj) {

        // Queries registration state by DeviceId alone and copies RegistrationPending, Success and
        // ErrorStr onto the object. RegistrationPending is copied before the Success check, so it
        // is set even when 1 is returned.
        String sMethodName = "DeviceRegistrationResults";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "DeviceId", oDeviceRegistrationResultsObj.getDeviceId(), String.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oDeviceRegistrationResultsObj.setRegistrationPending(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("RegistrationPending").toString()));
                oDeviceRegistrationResultsObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oDeviceRegistrationResultsObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oDeviceRegistrationResultsObj.getSuccess()) {
                    m_sLastError = "Server error on registration check: " + oDeviceRegistrationResultsObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }

    @SuppressWarnings("UnusedReturnValue")
    public int DeviceRegistrationResultsEx(FPSDeviceRegistrationResultsExObj oDeviceRegistrationResultsExObj) {

        // Like DeviceRegistrationResults but also sends Machine. It copies the same three reply
        // fields and uses the same failure text.
        String sMethodName = "DeviceRegistrationResultsEx";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "DeviceId", oDeviceRegistrationResultsExObj.getDeviceId(), String.class);
            AddProperty(oSoapRequest, "Machine", oDeviceRegistrationResultsExObj.getMachine(), String.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oDeviceRegistrationResultsExObj.setRegistrationPending(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("RegistrationPending").toString()));
                oDeviceRegistrationResultsExObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oDeviceRegistrationResultsExObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oDeviceRegistrationResultsExObj.getSuccess()) {
                    m_sLastError = "Server error on registration check: " + oDeviceRegistrationResultsExObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }
    //endregion
   //endregion

    //region User
    //region User Logon/Password Change
    @SuppressWarnings("UnusedReturnValue")
    public int UserLogon(FPSUserLogonObj oUserLogonObj) {

        // Sends the credentials and copies Warning and WarningMsg as well as Success and ErrorStr.
        // The warning fields are set before Success is examined, so they are filled even when the
        // logon is reported as failed.
        String sMethodName = "UserLogon";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "UserName", oUserLogonObj.getUsername(), String.class);
            AddProperty(oSoapRequest, "Password", oUserLogonObj.getPassword(), String.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oUserLogonObj.setWarning(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Warning").toString()));
                oUserLogonObj.setWarningMsg(m_oSoapResponse.getPropertyAsString("WarningMsg").toString());
                oUserLogonObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oUserLogonObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oUserLogonObj.getSuccess()) {
                    m_sLastError = "Server error on logon: " + oUserLogonObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }

    @SuppressWarnings("UnusedReturnValue")
    public int ChangePassword(FPSChangePasswordObj oChangePasswordObj) {

        // Sends the old and new credentials. Only Success and ErrorStr come back, and a false
        // Success gives 1.
        String sMethodName = "ChangePassword";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "UserName", oChangePasswordObj.getUsername(), String.class);
            AddProperty(oSoapRequest, "Password", oChangePasswordObj.getPassword(), String.class);
            AddProperty(oSoapRequest, "NewPassword", oChangePasswordObj.getNewPassword(), String.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oChangePasswordObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oChangePasswordObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oChangePasswordObj.getSuccess()) {
                    m_sLastError = "Server error on change password: " + oChangePasswordObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }
    //endregion

    //region User Enroll / Check / Verify
    @SuppressWarnings("UnusedReturnValue")
    public int UserEnroll(FPSUserEnrollObj oUserEnrollObj) {

        // Sends one finger image as base64 bytes, together with its integer position.
        String sMethodName = "UserEnroll";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "UserName", oUserEnrollObj.getUsername(), String.class);
            AddProperty(oSoapRequest, "FingerPosition", oUserEnrollObj.getFingerPosition(), Integer.class);
            // byte[] is serialized through the MarshalBase64 registered per envelope in
            // CallWebService.
            AddProperty(oSoapRequest, "FingerWSQ", oUserEnrollObj.getFinger(), byte[].class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oUserEnrollObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oUserEnrollObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oUserEnrollObj.getSuccess()) {
                    m_sLastError = "Server error on user enroll: " + oUserEnrollObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }

    @SuppressWarnings("UnusedReturnValue")
    public int UserEnrollCheck(FPSUserEnrollCheckObj oUserEnrollCheckObj) {

        // Found is copied before Success is examined, so it is set on the object even when 1 is
        // returned.
        String sMethodName = "UserEnrollCheck";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "UserName", oUserEnrollCheckObj.getUsername(), String.class);
            AddProperty(oSoapRequest, "FingerPosition", oUserEnrollCheckObj.getFingerPosition(), Integer.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oUserEnrollCheckObj.setFound(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Found").toString()));
                oUserEnrollCheckObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oUserEnrollCheckObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oUserEnrollCheckObj.getSuccess()) {
                    m_sLastError = "Server error on user enroll check: " + oUserEnrollCheckObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }

    // Runs in two phases. UserVerify submits the image and returns a MessageId, then
    // UserVerifyCheck is polled with that id every 0.5 s until Pending is false, a call fails, or
    // 120 polls pass. The calling thread is blocked for the whole wait, which can exceed a minute
    // once per-call timeouts and retries are added.
    @SuppressWarnings("UnusedAssignment")
    public int UserVerifyAndCheck(FPSUserVerifyAndCheckObj oUserVerifyAndCheckObj) {

        String sMethodNameVerify = "UserVerify";
        String sMethodNameCheck = "UserVerifyCheck";
        // Starts at 0 so the value stays defined across the paths below that do not assign it.
        int iRet = 0;

        //SOAP Action
        String sSoapActionVerify = m_sNameSpace + "/" + sMethodNameVerify;
        String sSoapActionCheck = m_sNameSpace + "/" + sMethodNameCheck;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequestVerify = new SoapObject(m_sNameSpace, sMethodNameVerify);
            AddProperty(oSoapRequestVerify, "UserName", oUserVerifyAndCheckObj.getUsername(), String.class);
            AddProperty(oSoapRequestVerify, "FingerPosition", oUserVerifyAndCheckObj.getFingerPosition(), Integer.class);
            AddProperty(oSoapRequestVerify, "FingerWSQ", oUserVerifyAndCheckObj.getFinger(), byte[].class);

            iRet = CallWebServiceWithRetry(sSoapActionVerify,oSoapRequestVerify);
            if(iRet == 0) {
                // The id that links each later check to this verify request; a non-numeric value
                // throws and ends in 1.
                int iMessageId = Integer.valueOf(m_oSoapResponse.getPropertyAsString("MessageId").toString());
                boolean bSuccess = Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString());
                String sErrorStr = m_oSoapResponse.getPropertyAsString("ErrorStr").toString();

                if(bSuccess) {

                    boolean bPending = true;
                    int iCount = 0;

                    do {
                        // The pending test sits at the top of the loop body, so a poll that
                        // reports Pending=false ends the loop on the next pass, after the ++iCount
                        // in the loop condition.
                        if(!bPending) {
                            break;
                        }

                        // The wait comes before every check, including the first, so the earliest
                        // result arrives about 0.5 s after the verify request.
                        SystemClock.sleep(500);  //wait 0.5 sec

                        SoapObject oSoapRequestCheck = new SoapObject(m_sNameSpace, sMethodNameCheck);
                        // A fresh request each pass, because ksoap2 request objects accumulate
                        // properties.
                        AddProperty(oSoapRequestCheck, "MessageId", iMessageId, Integer.class);

                        iRet = CallWebServiceWithRetry(sSoapActionCheck,oSoapRequestCheck);
                        if(iRet == 0) {
                            bPending = Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Pending").toString());
                            // Overwritten on every poll, so the object ends up holding Verified
                            // from the last successful poll.
                            oUserVerifyAndCheckObj.setVerified(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Verified").toString()));
                            bSuccess = Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString());
                            sErrorStr = m_oSoapResponse.getPropertyAsString("ErrorStr").toString();
                            if(!bSuccess) {
                                m_sLastError = "Server error on user verify/check: " + sErrorStr;
                                iRet = 1;
                                break;
                            }
                            // Resets any earlier value so a successful poll counts as success.
                            iRet = 0;
                        }
                        else {
                            // A failed check stops polling and keeps its 1 and the message
                            // CallWebService set.
                            break;
                        }

                    } while (++iCount < 120);   //timeout (~60 seconds) if exceeded

                    // Reached with iRet 0 only if all 120 polls succeeded and the last one still
                    // said Pending. Example: Pending stays true on polls 1 through 120, then
                    // ++iCount reaches 120, the loop exits, and this branch reports the timeout.
                    if(iRet == 0 && bPending) {  //timeout - too long waiting
                        m_sLastError = "Timeout waiting for User finger verification.";
                        iRet = 1;
                    }
                }
                else {
                    // Phase one succeeded at the transport level but the server refused the
                    // request, so no polling happens.
                    m_sLastError = "Server error on user verify: " + sErrorStr;
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }
    //endregion
    //endregion

    //region Search
    //region SearchWSQ / SearchQueueWSQ
    public int SearchWSQ(FPSSearchObj oSearchObj) {

        // Sends up to two finger images with their positions and identifying strings. The returned
        // ReferenceId is what SearchActivate, SearchResults and the other follow-up calls take as
        // input.
        String sMethodName = "SearchWSQ";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "Finger1", oSearchObj.getFinger1(), byte[].class);
            AddProperty(oSoapRequest, "Finger1Position", oSearchObj.getFinger1Position(), Integer.class);
            AddProperty(oSoapRequest, "Finger2", oSearchObj.getFinger2(), byte[].class);
            AddProperty(oSoapRequest, "Finger2Position", oSearchObj.getFinger2Position(), Integer.class);
            AddProperty(oSoapRequest, "Machine", oSearchObj.getMachine(), String.class);
            AddProperty(oSoapRequest, "Device", oSearchObj.getDevice(), String.class);
            AddProperty(oSoapRequest, "UserName", oSearchObj.getUserName(), String.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oSearchObj.setReferenceId(m_oSoapResponse.getPropertyAsString("ReferenceId").toString());
                oSearchObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oSearchObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oSearchObj.getSuccess()) {
                    m_sLastError = "Server error on search: " + oSearchObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }

    public int SearchQueueWSQ(FPSSearchObj oSearchObj) {

        // Same request fields and reply handling as SearchWSQ; only the SOAP action and the
        // failure text differ.
        String sMethodName = "SearchQueueWSQ";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects

            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "Finger1", oSearchObj.getFinger1(), byte[].class);
            AddProperty(oSoapRequest, "Finger1Position", oSearchObj.getFinger1Position(), Integer.class);
            AddProperty(oSoapRequest, "Finger2", oSearchObj.getFinger2(), byte[].class);
            AddProperty(oSoapRequest, "Finger2Position", oSearchObj.getFinger2Position(), Integer.class);
            AddProperty(oSoapRequest, "Machine", oSearchObj.getMachine(), String.class);
            AddProperty(oSoapRequest, "Device", oSearchObj.getDevice(), String.class);
            AddProperty(oSoapRequest, "UserName", oSearchObj.getUserName(), String.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oSearchObj.setReferenceId(m_oSoapResponse.getPropertyAsString("ReferenceId").toString());
                oSearchObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oSearchObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oSearchObj.getSuccess()) {
                    m_sLastError = "Server error on search queue: " + oSearchObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }
    //endregion

     //region SearchActivate
    @SuppressWarnings("UnusedReturnValue")
    public int SearchActivate(FPSActivateObj oActivateObj) {

        // Takes the ReferenceId from a search and reports only Success and ErrorStr.
        String sMethodName = "SearchActivate";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "ReferenceId", oActivateObj.getReferenceId(), String.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oActivateObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oActivateObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oActivateObj.getSuccess()) {
                    m_sLastError = "Server error on search activate: " + oActivateObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }
    //endregion

    //region SearchResults
    public int SearchResults(FPSSearchResultsObj oSearchResultsObj) {

        // Copies SearchPending, NumberOfHits, Success and ErrorStr. Unlike most calls here, a
        // false Success does not change the return code, so callers must check getSuccess
        // themselves.
        String sMethodName = "SearchResults";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "ReferenceId", oSearchResultsObj.getReferenceId(), String.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oSearchResultsObj.setSearchPending(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("SearchPending").toString()));
                // A non-numeric NumberOfHits throws NumberFormatException and ends in 1.
                oSearchResultsObj.setNumberOfHits(Integer.valueOf(m_oSoapResponse.getPropertyAsString("NumberOfHits").toString()));
                oSearchResultsObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oSearchResultsObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }
    //endregion

    //region SearchResultDataReturn
    public int SearchResultDataReturn(FPSSearchResultDataReturnObj oSearchResultDataReturnObj) {

        // Fetches the data lines for one hit. NumDataItems sets how many prompt/value pairs are
        // read.
        String sMethodName = "SearchResultDataReturn";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "ReferenceId", oSearchResultDataReturnObj.getReferenceId(), String.class);
            // HitId is sent typed as Integer here.
            AddProperty(oSoapRequest, "HitId", oSearchResultDataReturnObj.getHitId(), Integer.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                // Must be set before the arrays are parsed below, since both reads use this count.
                oSearchResultDataReturnObj.setNumDataItems(Integer.valueOf(m_oSoapResponse.getPropertyAsString("NumDataItems").toString()));
                oSearchResultDataReturnObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oSearchResultDataReturnObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oSearchResultDataReturnObj.getSuccess()) {
                    m_sLastError = "Server error returning data: " + oSearchResultDataReturnObj.getErrorStr();
                    iRet = 1;
                }
                else {
                    // Prompts and values are read with the same count, so index i of one pairs
                    // with index i of the other.
                    String[] sArrString = ParseReturnStringArray("DataPrompts",oSearchResultDataReturnObj.getNumDataItems());
                    oSearchResultDataReturnObj.setDataPrompts(sArrString);

                    sArrString = ParseReturnStringArray("DataVals",oSearchResultDataReturnObj.getNumDataItems());
                    oSearchResultDataReturnObj.setDataVals(sArrString);
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }
    //endregion

    //region SearchResultThumbnailReturn
    public int SearchResultThumbnailReturn(FPSSearchResultThumbnailReturnObj oSearchResultThumbnailReturnObj) {

        // Fetches one image for a hit and decodes it from base64 onto the object.
        String sMethodName = "SearchResultThumbnailReturn";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "ReferenceId", oSearchResultThumbnailReturnObj.getReferenceId(), String.class);
            // HitId is typed as String here, so the value is serialized as text.
            AddProperty(oSoapRequest, "HitId", oSearchResultThumbnailReturnObj.getHitId(), String.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oSearchResultThumbnailReturnObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oSearchResultThumbnailReturnObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oSearchResultThumbnailReturnObj.getSuccess()) {
                    m_sLastError = "Server error returning image: " + oSearchResultThumbnailReturnObj.getErrorStr();
                    iRet = 1;
                }
                else {
                    // Read as a string and decoded here rather than by ksoap2's base64 marshaller.
                    String sBase64Image = m_oSoapResponse.getPropertyAsString("Image");
                    // An empty Image field leaves the object's image as it was instead of storing
                    // an empty array.
                    if(!"".equals(sBase64Image)) {
                        // Invalid base64 throws IllegalArgumentException, which the catch below
                        // reports as 1.
                        byte[] oImage = Base64.decode(sBase64Image,Base64.DEFAULT);
                        oSearchResultThumbnailReturnObj.setImage(oImage);
                    }
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }
    //endregion

     //region ReviewStatusList / ReviewStatusSet / ReviewCommentSet
    @SuppressWarnings("UnusedReturnValue")
    public int ReviewStatusList(FPSReviewStatusListObj oReviewStatusListObj) {

        // The request carries no properties. The reply's Vals and Descriptions are parsed by their
        // own child counts.
        String sMethodName = "ReviewStatusList";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oReviewStatusListObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oReviewStatusListObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oReviewStatusListObj.getSuccess()) {
                    m_sLastError = "Server error returning review status list: " + oReviewStatusListObj.getErrorStr();
                    iRet = 1;
                }
                else {
                    // Vals and Descriptions are read separately, so their lengths match only if
                    // the server sends equal counts.
                    int[] iArrInt = ParseReturnIntArray("Vals");
                    oReviewStatusListObj.setVals(iArrInt);

                    String[] sArrString = ParseReturnStringArray("Descriptions");
                    oReviewStatusListObj.setDescriptions(sArrString);
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }

    @SuppressWarnings("UnusedReturnValue")
    public int ReviewStatusSet(FPSReviewStatusSetObj oReviewStatusSetObj) {

        // Sets the status for a search reference using one of the integer values listed by
        // ReviewStatusList.
        String sMethodName = "ReviewStatusSet";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "ReferenceId", oReviewStatusSetObj.getReferenceId(), String.class);
            AddProperty(oSoapRequest, "Val", oReviewStatusSetObj.getVal(), Integer.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oReviewStatusSetObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oReviewStatusSetObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oReviewStatusSetObj.getSuccess()) {
                    m_sLastError = "Server error setting review status: " + oReviewStatusSetObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }

    @SuppressWarnings("UnusedReturnValue")
    public int ReviewCommentSet(FPSReviewCommentSetObj oReviewCommentSetObj) {

        // Attaches a text comment to a search reference; only Success and ErrorStr come back.
        String sMethodName = "ReviewCommentSet";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "ReferenceId", oReviewCommentSetObj.getReferenceId(), String.class);
            AddProperty(oSoapRequest, "Comment", oReviewCommentSetObj.getComment(), String.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oReviewCommentSetObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oReviewCommentSetObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oReviewCommentSetObj.getSuccess()) {
                    m_sLastError = "Server error setting review comment: " + oReviewCommentSetObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }
    //endregion

     //region SearchResultTypes / SearchResultsMulti
    @SuppressWarnings("UnusedReturnValue")
    public int SearchResultTypes(FPSSearchResultTypesObj oSearchResultTypesObj) {

        // The request carries no properties. ResultTypeNum is read first because it sets how many
        // ResultType strings are parsed.
        String sMethodName = "SearchResultTypes";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oSearchResultTypesObj.setResultTypeNum(Integer.valueOf(m_oSoapResponse.getPropertyAsString("ResultTypeNum").toString()));
                oSearchResultTypesObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oSearchResultTypesObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oSearchResultTypesObj.getSuccess()) {
                    m_sLastError = "Server error returning search result types: " + oSearchResultTypesObj.getErrorStr();
                    iRet = 1;
                }
                else {
                    // Runs only after a true Success, so the count field has already been read
                    // successfully.
                    String[] sArrString = ParseReturnStringArray("ResultType",oSearchResultTypesObj.getResultTypeNum());
                    oSearchResultTypesObj.setResultType(sArrString);
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }

    @SuppressWarnings("UnusedReturnValue")
    public int SearchResultsMulti(FPSSearchResultsMultiObj oSearchResultsMultiObj) {

        // Sends ReferenceId and ResultTypeNum. The value sent is then replaced by the one in the
        // reply.
        String sMethodName = "SearchResultsMulti";
        int iRet;

        //SOAP Action
        String sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            //Set up SOAP objects
            SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            AddProperty(oSoapRequest, "ReferenceId", oSearchResultsMultiObj.getReferenceId(), String.class);
            AddProperty(oSoapRequest, "ResultTypeNum", oSearchResultsMultiObj.getResultTypeNum(), Integer.class);

            iRet = CallWebServiceWithRetry(sSoapAction,oSoapRequest);
            if(iRet == 0) {
                oSearchResultsMultiObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
                oSearchResultsMultiObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
                if(!oSearchResultsMultiObj.getSuccess()) {
                    m_sLastError = "Server error returning search results (multi): " + oSearchResultsMultiObj.getErrorStr();
                    iRet = 1;
                }
                else {
                    // Overwrites the caller's ResultTypeNum with the server's, so the string
                    // arrays below are sized by the reply.
                    oSearchResultsMultiObj.setResultTypeNum(Integer.valueOf(m_oSoapResponse.getPropertyAsString("ResultTypeNum").toString()));

                    // ResultType and ResultTypeErrorStr use the count, while SearchPending,
                    // NumberOfHits and ResultTypeSuccess use each element's own child count. The
                    // arrays line up only if the server keeps the two counts equal.
                    String[] sArrString = ParseReturnStringArray("ResultType",oSearchResultsMultiObj.getResultTypeNum());
                    oSearchResultsMultiObj.setResultType(sArrString);

                    boolean[] bArrBool = ParseReturnBoolArray("SearchPending");
                    oSearchResultsMultiObj.setSearchPending(bArrBool);

                    int[] iArrInt = ParseReturnIntArray("NumberOfHits");
                    oSearchResultsMultiObj.setNumberOfHits(iArrInt);

                    bArrBool = ParseReturnBoolArray("ResultTypeSuccess");
                    oSearchResultsMultiObj.setResultTypeSuccess(bArrBool);

                    sArrString = ParseReturnStringArray("ResultTypeErrorStr",oSearchResultsMultiObj.getResultTypeNum());
                    oSearchResultsMultiObj.setResultTypeErrorStr(sArrString);
                }
            }
        }
        catch(Exception e) {
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        return(iRet);
    }
    //endregion

     //region doDeviceRegistration
    public int doDeviceRegistration(String sMachine,String sMachineType,String sDeviceId,String sDeviceType,String sUsername) {

        // Ensures a device is registered and approved. It checks status first, registers only if
        // that check fails, then checks again. It returns 0 only when a check succeeded and
        // RegistrationPending is false.
        int iRet;
        boolean bRegistered = false;

        try {
            // Calls go through this same instance, so each step's LastError and reply overwrite
            // the previous step's.
            FPS oFPS = this;

            FPSDeviceRegistrationResultsObj oDeviceRegistrationResultsObj = new FPSDeviceRegistrationResultsObj();
            oDeviceRegistrationResultsObj.setDeviceId(sDeviceId);
            // Any failure here, whether network, fault or Success=false, counts as not registered
            // and leads to a registration attempt.
            iRet = oFPS.DeviceRegistrationResults(oDeviceRegistrationResultsObj);
            if(iRet == 0) {
                bRegistered = true;
            }

            if (!bRegistered) {
                //do the registration
                FPSDeviceRegistrationObj oDeviceRegistrationObj = new FPSDeviceRegistrationObj();
                oDeviceRegistrationObj.setMachine(sMachine);
                oDeviceRegistrationObj.setMachineType(sMachineType);
                oDeviceRegistrationObj.setUserName(sUsername);
                oDeviceRegistrationObj.setDeviceId(sDeviceId);
                oDeviceRegistrationObj.setDeviceType(sDeviceType);
                // A failed registration returns at once. The prefixed message wraps this
                // instance's own last error, for example "DeviceReg Error: Server error on
                // registration: ...".
                iRet = oFPS.DeviceRegistration(oDeviceRegistrationObj);
                if (iRet != 0) {
                    m_sLastError = "DeviceReg Error: " + oFPS.LastError();
                    return (iRet);
                }

                // The results object is reused, so its fields now reflect this second check.
                iRet = oFPS.DeviceRegistrationResults(oDeviceRegistrationResultsObj);
                if(iRet == 0) {
                    bRegistered = true;
                }
            }

            // Read even when no check succeeded; in that case the value is whatever a failed check
            // left behind, and the branch below ignores it.
            boolean bRegistrationPending = oDeviceRegistrationResultsObj.getRegistrationPending();
            if(!bRegistered) {
                iRet = 1;
                m_sLastError = "Device Registration is not complete.  An unknown error has occurred." + System.getProperty("line.separator") + "Machine: " + sMachine + System.getProperty("line.separator") + "DeviceId: " + sDeviceId + System.getProperty("line.separator");
            }
            else if(bRegistrationPending) {
                // A successful check can still be pending, and that is reported as failure until
                // the registration is approved.
                iRet = 1;
                m_sLastError = "Device Registration is pending.  This device cannot be used until the registration is approved." + System.getProperty("line.separator") + "Machine: " + sMachine + System.getProperty("line.separator") + "DeviceId: " + sDeviceId + System.getProperty("line.separator");
            }
            else {
                // Clears the 1 a failed first check may have left, since a later check succeeded
                // and nothing is pending.
                iRet = 0;
            }
        }
        catch(Exception e) {
            iRet = 1;
            // Also prints the stack trace to standard error, in addition to setting the message.
            e.printStackTrace();
            m_sLastError = "Error (doRegistration): " + e.getMessage();
        }

        return(iRet);
    }
    //endregion
    //endregion
}
