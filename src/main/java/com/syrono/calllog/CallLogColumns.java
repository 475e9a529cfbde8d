/*
 * Column-name strings; routeType names the call log column that holds a call's route type, used by
 * the schema and queries.
 */
package com.syrono.calllog;

public class CallLogColumns {
	public static String routeType = "callee_route_type";
	
	public static String sender   = "msg_sender";
	public static String receiver = "msg_receiver";
	public static String body     = "msg_body";
	public static String mineType = "msg_mine_type";
	public static String status   = "msg_status";
	public static String read     = "msg_read";
}
