/*
 * Host and port constants named for the socket server.
 */
package com.ralritor.smartschool.common.constants;

public class Constants {
    public static final String SOCKET_IP = "socket.example";
    public static final int SOCKET_PORT = 8086;
}
