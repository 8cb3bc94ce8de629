package com.garvenia.ipadvanced.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). The message can be read with {@link #getMessage()}.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    /** Construct an IabResult from a response code and a message by looking up its description **/
    public IabResult(int response,String message) {
        mResponse = response;
        // A null or blank message is replaced by the code's description. Otherwise the description
        // is appended as "message (response: description)".
        if(message==null || message.trim().length()==0)
            mMessage = IabHelper.getResponseDesc(response);
        else
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    /** Returns true if this result is a success, false otherwise **/
    public boolean isSuccess() {
        // Only response code 0 counts as success. Every other code is a failure, including
        // unrecognised ones.
        return mResponse == 0;
    }

    /** Returns true if this result is a failure, false otherwise **/
    public boolean isFailure() {
        return !isSuccess();
    }
    
    public String getMessage(){
    	
    	return mMessage;
    }


    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }

}
