/*
 * Models the backend's response envelope for Gson: an object whose d field holds a status and
 * typed data. Status numbers map to enum constants through their serialized names, so status 1
 * becomes STATUS_OK.
 */
package com.melmedor.android.api;

import com.google.gson.annotations.SerializedName;

public class BaseBackendAnswer<TypeOfData> {
    public D<TypeOfData> d;

    public static enum BackendAnswerStatus{
        @SerializedName("1")
        STATUS_OK(1),

        @SerializedName("500")
        STATUS_ERROR_LOGIN_FAILED(500),

        @SerializedName("501")
        STATUS_ERROR_SESSION_NOT_FOUND(501),

        @SerializedName("502")
        STATUS_ERROR_APPLICATION_NOT_FOUND(502),

        @SerializedName("503")
        STATUS_ERROR_TOKEN_NOT_FOUND(503),

        @SerializedName("599")
        STATUS_ERROR_SERVICE_UNAVAILABLE(599),

        /**
         * AccountManager also reports this status when a request throws rather than answering.
         */
        @SerializedName("699")
        STATUS_ERROR(699);

        private final int value;

        private BackendAnswerStatus(int value) {
            this.value=value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class D<TypeOfData> {
        public BackendAnswerStatus status;
        public TypeOfData data;
    }
}
