package com.welrarel.config;

public class ConnectionParams
{
    private String name;
    private int id;
    private String number;
    private String duration;
    private String date;
    private int type;
    private boolean checked;
    private String numberType;
    public static int MISSED_CALL;
    public static int HEADER_LEN;
    public static int INCOMING_CALL;
    public static int OUTGOING_CALL;
    
    public void setId(final int id) {
        this.id = id;
    }
    
    public void setName(final String name) {
        this.name = name;
    }
    
    public void setChecked(final boolean checked) {
        this.checked = checked;
    }
    
    public boolean isChecked() {
        return this.checked;
    }
    
    public int getId() {
        return this.id;
    }
    
    public void setType(final int type) {
        this.type = type;
    }
    
    public void setNumber(final String number) {
        this.number = number;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setDuration(final String duration) {
        this.duration = duration;
    }
    
    public String getNumber() {
        return this.number;
    }
    
    public void setDate(final String date) {
        this.date = date;
    }
    
    public String getDuration() {
        return this.duration;
    }
    
    public void setNumberType(final String numberType) {
        this.numberType = numberType;
    }
    
    public String getDate() {
        return this.date;
    }
    
    public int getType() {
        return this.type;
    }
    
    public String getNumberType() {
        return this.numberType;
    }
    
    static {
        ConnectionParams.MISSED_CALL = 16;
        ConnectionParams.HEADER_LEN = 12;
        ConnectionParams.INCOMING_CALL = 13;
        ConnectionParams.OUTGOING_CALL = 14;
    }
}
