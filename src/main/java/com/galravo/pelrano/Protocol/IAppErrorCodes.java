/*
 * App-specific error codes added to the inherited ones, plus two string keys, an action name and
 * an extra name under which an error code can be passed.
 */
package com.galravo.pelrano.Protocol;

import com.galravo.Protocol.IResponseErrorErrorCodes;

public interface IAppErrorCodes extends IResponseErrorErrorCodes {
    int DEVICE_NOT_FOUND                    = 100;
    int UNRESOLVED_FIRMWARE                 = 101;
    int FORCE_UPDATE                        = 400;
    int AUTHENTICATION_REQUIRED             = 202;
    int CUSTOMER_NOT_SUBSCRIBED_TO_SERVICE  = 506;

    int IMEI_VALIDATION_ERROR = 503;
    int DEVICE_ALREADY_PAIRED = 602;
    int GENERAL_ERROR         = 603;
    int OPERATION_IN_PROCESS  = 604;
    int TIMEOUT               = 605;
    int SERVICE_UNAVAILABLE   = 606;

    String ACTION_RESPONSE_ERROR = "ACTION_RESPONSE_ERROR";
    String EXTRA_ERROR_CODE = "ERROR_CODE";
}
