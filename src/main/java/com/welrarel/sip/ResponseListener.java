package com.welrarel.sip;

public interface ResponseListener {

	public void onProvisional(int statusCode);

	public void onTrying();

	public void onResponse(int statusCode, String requestMethod);

}
