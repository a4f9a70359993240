/*
 * Holds string constants naming session metadata entries, plus the root path value "/".
 */
package com.calsatix.networking;

public class NetworkingConstants {


    //Network Metadata
    public static final String SESSION_ID = "session_id";
    public static final String ROLE = "role";
    public static final String EXPIRES = "expires";
    public static final String PATH = "/";
    public static final String USER = "user";
    public static final String COOKIE_NAME = "cookie_name";


}
