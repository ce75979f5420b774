/*
 * Base data for Jingle events: action, initiator, session id, group data and content lists, fixed
 * at construction and exposed through getters.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.xmpp.jingle.Action;
import com.jalretia.newchat.xmpp.jingle.Content;
import com.jalretia.newchat.xmpp.jingle.GroupData;

import java.util.ArrayList;

/**
 * Subclasses that lack some parts pass empty lists rather than null, which keeps toString and list
 * consumers working.
 */
public abstract class EventJingle extends Event {
	private final Action mAction;
	private final String mInitiator;
	private final String mSid;
	/**
	 * The lists are stored and returned as the exact instances passed in, so later changes made by
	 * the caller show through the event.
	 */
	private final ArrayList<GroupData> mGroups;
	private final ArrayList<Content> mContents;

	public EventJingle(EventId eventId, SpecificAddress sender, Target target, Action action, String initiator, String sid, ArrayList<GroupData> groups, ArrayList<Content> contents) {
		super(eventId, sender, target);
		mAction = action;
		mInitiator = initiator;
		mSid = sid;
		mGroups = groups;
		mContents = contents;
	}
	/**
	 * Gives the event a fresh random id.
	 */
	public EventJingle(SpecificAddress sender, Target target, Action action, String initiator, String sid, ArrayList<GroupData> groups, ArrayList<Content> contents) {
		this(EventId.randomUUID(), sender, target, action, initiator, sid, groups, contents);
	}
	/**
	 * Chains through the constructor below, so the event gets a random id and an empty sid.
	 */
	public EventJingle(SpecificAddress sender, Target target, Action action, String initiator, ArrayList<GroupData> groups, ArrayList<Content> contents) {
		this(EventId.randomUUID(), sender, target, action, initiator, groups, contents);
	}
	public EventJingle(EventId id, SpecificAddress sender, Target target, Action action, String initiator, ArrayList<GroupData> groups, ArrayList<Content> contents) {
		// An empty string, not null, stands for a missing sid, so toString prints "sid":"".
		this(id, sender, target, action, initiator, "", groups, contents );
	}

	public String getInitiator() {
		return mInitiator;
	}

	public String getSid() {
		return mSid;
	}

	public ArrayList<Content> getContents() {
		return mContents;
	}

	public Action getAction() {
		return mAction;
	}

	public ArrayList<GroupData> getGroups() {
		return mGroups;
	}

	@Override
	public String toString() {
		// Builds a JSON-like body such as {"action":"X", "initiator":"a", "sid":"",
		// "groupdata":[], "content":[]}. Action, groups and contents must be non-null here, and
		// initiator and sid are inserted as-is.
		return "{\"action\":\"" + mAction.toString() + "\", " +
				"\"initiator\":\"" + mInitiator + '\"' +
				", \"sid\":\"" + mSid + '\"' +
				", \"groupdata\":" + mGroups.toString() +
				", \"content\":" + mContents.toString() +
				'}';
	}
}
