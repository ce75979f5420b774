/*
 * Serializes a list of admin actions into a JSON array for a response. Jackson turns each action
 * into a string, so each array element is a JSON text, not a nested object.
 */
package com.jalretia.admin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jalretia.lib.json.JSONArray;

import java.util.List;

public class AdminActionListEncoder
{

	private final List<ZxAdminAction> mActionList;

	/**
	 * Built once and shared by all instances; the ObjectWriter is immutable, so it can be reused
	 * for every call.
	 */
	private static final ObjectWriter sJsonWriter = new ObjectMapper().writer();

	public AdminActionListEncoder(List<ZxAdminAction> actionList)
	{
		mActionList = actionList;
	}

	public JSONArray encode() throws JsonProcessingException
	{
		JSONArray json = new JSONArray();
		for(ZxAdminAction action : mActionList) {
			// The element is the serialized string, so clients must parse each entry again to get
			// the action's fields.
			json.put(sJsonWriter.writeValueAsString(action));
		}
		return json;
	}

}
