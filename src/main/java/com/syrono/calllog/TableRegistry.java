/*
 * Keeps a static map from table name to its columns, each column mapped to its SQL type, which the
 * database uses to build create statements. getTables re-registers the call log table on each
 * call, replacing its entry. registerTable overwrites any entry that has the same name.
 */
package com.syrono.calllog;

import java.util.Hashtable;

public class TableRegistry {

	private static Hashtable<String, Hashtable<String, String>> tables= new Hashtable<String, Hashtable<String, String>>();

	public static Hashtable<String, Hashtable<String, String>> getTables() {
		registerCallLogTable();
		return tables; 
	}

	public static void registerTable(String tableName, Hashtable<String, String> columns) {
		tables.put(tableName, columns);
	}

	public static void registerCallLogTable(){
		Hashtable<String, String> columns = new Hashtable<String, String>();
		columns.put("_id", "integer primary key");
		columns.put("callee_name", "text");
		columns.put("callee_number", "text");
		columns.put("callee_type", "integer");
		columns.put("callee_number_typ", "integer");
		columns.put("callee_duration", "text");
		columns.put("callee_date_time", "text");
		columns.put(CallLogColumns.routeType, "integer");

		registerTable("welrarel_call_log", columns);
	}
}
