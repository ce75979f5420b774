/*
 * Contract for link requests: match tells whether a request URI belongs to the handler, and exec
 * serves it to a ZELinkStream using a JSON object.
 */
package com.jalretia.lib;

import com.jalretia.lib.json.JSONObject;

public interface ZxLinkRequestHandler 
{
	boolean match(String requestURI);
	void exec(ZELinkStream htmlStream, JSONObject jsonObject) throws Exception;
}
