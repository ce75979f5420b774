/*
 * Contract for handling one link request, given its stream and JSON input.
 */
package com.jalretia.mobile;

import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;

public interface ZxLinkMobileHandler {
    public void execZxLink(ZELinkStream s, JSONObject input) throws Exception;
}
