/*
 * One page request: its type, page (default 1), source (default network) and creation time.
 */
package com.caldevik.common.page;

public class RequestBaseParam {
	public long ts;
	public int type;
	public int page = 1;
	public int from = FROM_NETWORK;

	public static final int FROM_NETWORK = 1;
	public static final int FROM_LOCAL = 2;
	public RequestBaseParam(int type){
		// ts serves as the request's identity, which PageViewerEx matches against the latest
		// request.
		ts = System.currentTimeMillis();
		this.type = type;
	}
	@Override
	public String toString() {
		return "RequestBaseParam [ts=" + ts + ", type=" + type + ", page=" + page + ", from=" + from + "]";
	}
	
	
}
