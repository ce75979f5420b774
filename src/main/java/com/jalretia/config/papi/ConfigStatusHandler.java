/*
 * Reports the state of the Hazelcast instance as JSON: whether it runs, the map size, and the
 * reachable and unreachable nodes. The node lists are read only while the instance runs. Each node
 * key is left out when its list is empty, so a client must treat a missing key as "no nodes".
 */
package com.jalretia.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.hazelcast.HazelcastStatus;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

public class ConfigStatusHandler extends ZEPAPIHandler
{

    private final HazelcastStatus mHazelcastStatus;

    @Inject
    public ConfigStatusHandler(HazelcastStatus hazelcastStatus)
    {
        mHazelcastStatus = hazelcastStatus;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
    {
        ZEPAPIResponse response = new ZEPAPIResponse();

        JSONArray reachableNodes = new JSONArray();
        JSONArray unreachableNodes = new JSONArray();

        boolean isRunning = mHazelcastStatus.isRunning();
        if(isRunning){
            reachableNodes.addAll(mHazelcastStatus.getReachableNodes());
            unreachableNodes.addAll(mHazelcastStatus.getUnreachableNodes());
        }
        // The size is read whether or not the instance is running.
        int mapSize = mHazelcastStatus.getSize();

        JSONObject responseJSON = new JSONObject();
        responseJSON.put("isRunning", isRunning);
        responseJSON.put("mapSize", mapSize);

        // An empty list adds no key at all, rather than an empty array.
        if(!reachableNodes.isEmpty()){
            responseJSON.put("reachableNodes", reachableNodes);
        }
        if(!unreachableNodes.isEmpty()){
            responseJSON.put("unreachableNodes", unreachableNodes);
        }

        response.json().put("response", responseJSON);
        return response;
    }
}
