/*
 * String names for events and notifications, kept in one class so that code comparing them uses a
 * single spelling. Each of the 32 values is distinct, so no two names share a string. As
 * compile-time constants they are copied into the code that uses them, so changing a value needs
 * that code rebuilt.
 */
package com.talrevex.main.Utility;

public class MSGDefinitionLibrary{
    /**
     * The value matches the field name except where noted below; any match is made on the value.
     */
    public static final String BadNews                                = "BadNews";
    /**
     * The value is "AuthorizationFailure", not the field name.
     */
    public static final String AuthorizationFailed                    = "AuthorizationFailure";
    public static final String WillResignActive                       = "WillResignActive";
    public static final String DidBecomeActive                        = "DidBecomeActive";
    public static final String DidEnterBackground                     = "DidEnterBackground";
    public static final String WillEnterForeground                    = "WillEnterForeground";
    /**
     * The value is "BlockIsTerminated".
     */
    public static final String BlockTerminated                        = "BlockIsTerminated";
    public static final String SelectedServerDisconnected             = "SelectedServerDisconnected";
    public static final String SelectedServerDidReconnectionOnTheBack = "SelectedServerDidReconnectionOnTheBack";

    /**
     * The value is "EnterReconnection", without "Auto".
     */
    public static final String EnterAutoReconnection                  = "EnterReconnection";
    public static final String DidReconnection                        = "DidReconnection";
    public static final String LoginDidFailed                         = "LoginDidFailed";
    /**
     * The value is "LogONOK".
     */
    public static final String LogONExecuted                          = "LogONOK";
    public static final String ConnectionResultOK                     = "ConnectionResultOK";
    public static final String ConnectionDidFailed                    = "ConnectionDidFailed";
    public static final String ConnectionDidFailedServerFree          = "ConnectionDidFailedServerFree";
    /**
     * The value is "ConnectionDidFailedForToManyClients", with "For".
     */
    public static final String ConnectionDidFailedToManyClients       = "ConnectionDidFailedForToManyClients";
    public static final String ConnectionDidTimeOut                   = "ConnectionDidTimeOut";
    public static final String DidDisconnect                          = "DidDisconnect";


    public static final String CamerasCollectionUpdate    = "CamerasCollectionUpdate";
    public static final String IOUpdated                  = "IOUpdated";

    public static final String RTTNotification            = "RTTNotification";
    public static final String PrivilegesNotification     = "PrivilegesNotification";
    public static final String ActiveAlarmsNotification  = "ActiveAlarmsNotification";
    public static final String AlarmGroupStatusNotification = "AlarmGroupStatusNotification";

    public static final String SessionIDFetched           = "SessionIDFetched";
    public static final String ConfigsReceived            = "ConfigsReceived";
    public static final String ConfigLoadFailed           = "ConfigLoadFailed";
    public static final String ConfigRemoved              = "ConfigRemoved";

    public static final String StartChangeConfigurationRutine   = "StartChangeConfigurationRutine";
    public static final String ChangeConfigurationRutineDidDone = "ChangeConfigurationRutineDidDone";

    public static final String OldestDate                   = "OldestDate";
}
