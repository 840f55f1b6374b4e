/*
 * Exception raised by the HTTP helpers that carries a WSPostError category next to the usual
 * message and cause. Categories are enum constants with a numeric code and an optional message and
 * throwable, and getErrorByCode looks one up by its code.
 */
package com.calmevan.visioagenda.util;

import org.apache.http.HttpStatus;

public class WSPostException extends Exception {

	public WSPostException(String detailMessage) {
		super(detailMessage);
	}

    public WSPostException(String detailMessage, WSPostError errorType) {
        super(detailMessage);
        this.errorType=errorType;
    }

	public WSPostException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public WSPostException(Throwable throwable) {
		super(throwable);
	}

    public WSPostException(Throwable throwable,WSPostError errorType) {
        super(throwable);
        this.errorType=errorType;
    }

    public WSPostError getErrorType() {
        return errorType;
    }

    public void setErrorType(WSPostError errorType) {
        this.errorType = errorType;
    }

    /**
     * Initialized before any constructor body runs. Constructors without an error type keep
     * GENERAL_ERROR, and the others overwrite it.
     */
    private WSPostError errorType =WSPostError.GENERAL_ERROR;

    public enum WSPostError {

        /**
         * HTTP_PROTOCOL_ERROR and IO_ERROR share code 100, so getErrorByCode(100) returns
         * HTTP_PROTOCOL_ERROR, which is declared first.
         */
        HTTP_PROTOCOL_ERROR(100), IO_ERROR(100),SERVER_NOT_FOUND(HttpStatus.SC_NOT_FOUND),
        SERVER_INTERNAL_ERROR(HttpStatus.SC_INTERNAL_SERVER_ERROR),
        SERVER_UNVERIFIED(1),CONNECTION_TIMEOUT(2),SOCKET_TIMEOUT(3),
        GENERAL_ERROR(-1);

        int code;
        String message;
        Throwable throwable;

        WSPostError(int code){
            this.code=code;
        }

        public WSPostError setMessage(String msg){
            this.message =msg;
            return this;
        }

        /**
         * Enum constants are single shared instances, so t is stored on the constant itself, and a
         * later call for the same category replaces it.
         */
        public WSPostError setThrowable(Throwable t){
            this.throwable = t;
            return this;
        }

        public String getMessage(){
            // Prefers an explicit message, then the throwable's message, else null.
            return message !=null?message:(throwable!=null?throwable.getMessage():null);
        }

        public Throwable getThrowable() {
            return throwable;
        }

        /**
         * Returns null when no constant has the code, for example 200.
         */
        public static WSPostError getErrorByCode(int code){
            for(WSPostError err:WSPostError.values()){
                if(err.code==code){
                    return err;
                }
            }
            return null;
        }
    }

	private static final long serialVersionUID = 1L;

}
