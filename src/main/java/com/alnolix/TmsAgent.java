/*
 * Declares one native method, tms, whose body comes from the tms_android library that is loaded
 * when the class initializes.
 */
package com.alnolix;

public class TmsAgent
{
    public native int tms(String server_connection_params);
    
    static 
    {
        System.loadLibrary("tms_android");
    }
}
