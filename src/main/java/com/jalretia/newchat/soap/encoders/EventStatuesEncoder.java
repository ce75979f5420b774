package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventStatuses;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;
import com.jalretia.newchat.status.Status;

/**
 * Encodes the status list of an EventStatuses into the object shape shown inside encode.
 */
public class EventStatuesEncoder implements SoapEncoder {
    private final EventStatuses mEvent;

    public EventStatuesEncoder(EventStatuses event) {
        mEvent = event;
    }

    @Override
    public void encode(ChatSoapResponse response, SpecificAddress target) {
        //we build a message that frontend will be expecting so,
        //we create an object with the following structure
        /*
        {
            "type": 3,
            "user_statuses":[
                {
                    "type": <status type as byte>,
                    "message":"user1 status message",
                    "id":"99xxxxxx-6ce1-4bc6-9fdc-xxxxxxxxxxxx"
                },
                {
                    "type": <status type as byte>,
                    "message":"user2 status message",
                    "id":"99yyyyyy-6ce1-4bc6-9fdc-xxxxxxxxxxxx"
                }
            ],
            "timestampSent": <current time in millis>
        }
        */
        final JSONArray statuses = new JSONArray();
        // Statuses keep the order of getStatusList. An empty list still yields a message with an
        // empty "user_statuses" array.
        for (Status status : mEvent.getStatusList()){
            final JSONObject statusJSON = new JSONObject();
            // The status type is sent as its byte value, not its name.
            statusJSON.put(
                    "type",
                    status.getType().toByte());
            statusJSON.put(
                    "message",
                    status.getText());
            statusJSON.put(
                    "id",
                    status.getId());

            statuses.put(statusJSON);
        }
        final JSONObject message = new JSONObject();
        message.put("type", 3);
        message.put("user_statuses", statuses);
        // The timestamp is taken when encoding runs, not from the event, so each call stamps its
        // own time.
        message.put("timestampSent", System.currentTimeMillis());
        response.addResponse(message);
    }
}
