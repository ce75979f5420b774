/*
 * Holds one mail item's fields as carried in a sync command, with every field wrapped in the
 * project's Optional. An instance is built in one of two ways. Jackson can call the annotated
 * constructor, which stores each property exactly as supplied. Otherwise the no-argument
 * constructor starts every field empty, and setters each swap in a new filled wrapper. Consumers
 * read the wrappers through getters, or pass the object to an ApplicationDataInterpreter through
 * interpret, which calls back with this concrete type.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.types.MailPriority;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

import java.util.List;

public class MailCommandData implements ApplicationData {
    /**
     * Recipient and sender fields are single strings, not lists, so any splitting of several
     * addresses is left to whoever reads them.
     */
    private Optional<String> mTo;
    private Optional<String> mCc;
    private Optional<String> mFrom;
    private Optional<String> mSubject;
    private Optional<String> mReplyTo;
    /**
     * Stored and serialized under the name dataReceived, and the setter, getter and JSON property
     * all use that same spelling, so renaming one means renaming the others to keep round trips
     * working.
     */
    private Optional<String> mDataReceived;
    private Optional<String> mDisplayTo;
    private Optional<String> mThreadTopic;
    private Optional<MailPriority> mPriority;
    private Optional<Boolean> mRead;
    /**
     * The attachment list is held by reference, so changes made to the list after it is stored are
     * visible through getAttachments.
     */
    private Optional<List<MailAttachment>> mAttachments;
    /**
     * The plain body string, kept apart from mBodyBase and mMimeData; setting one of the three
     * leaves the others unchanged.
     */
    private Optional<String> mBody;
    private Optional<String> mMimeData;
    private Optional<String> mMessageClass;
    /**
     * Kept as the raw string received, with no conversion to a number or character set here.
     */
    private Optional<String> mInternetCpid;
    /**
     * Built elsewhere, either by Jackson or by MailFlagDataParser, and stored as a finished
     * immutable MailFlagData.
     */
    private Optional<MailFlagData> mFlagData;
    private Optional<String> mContentClass;
    /**
     * The structured body that the getBodyBase override exposes through the ApplicationData
     * interface.
     */
    private Optional<BodyData> mBodyBase;
    /**
     * The body type is kept as a plain integer and is not decoded in this class.
     */
    private Optional<Integer> mNativeBodyType;
    /**
     * Filled by setBaseBodyPart and read by getBodyPart; the setter's name matches neither the
     * field, the getter nor the JSON property bodyPart.
     */
    private Optional<BodyPart> mBodyPart;
    private Optional<String> mSender;
    private Optional<Boolean> mReceivedAsBcc;
    private Optional<List<String>> mCategories;

    /**
     * Jackson passes one argument per named property. Each is stored with no defaulting, so,
     * unlike the no-argument constructor, a field here holds whatever Jackson supplied for a
     * property that was absent from the input.
     */
    @JsonCreator
    public MailCommandData(
            @JsonProperty("to") Optional<String> to,
            @JsonProperty("cc") Optional<String> cc,
            @JsonProperty("from") Optional<String> from,
            @JsonProperty("subject") Optional<String> subject,
            @JsonProperty("replyTo") Optional<String> replyTo,
            @JsonProperty("dataReceived") Optional<String> dataReceived,
            @JsonProperty("displayTo") Optional<String> displayTo,
            @JsonProperty("threadTopic") Optional<String> threadTopic,
            @JsonProperty("priority") Optional<MailPriority> priority,
            @JsonProperty("read") Optional<Boolean> read,
            @JsonProperty("attachments") Optional<List<MailAttachment>> attachments,
            @JsonProperty("body") Optional<String> body,
            @JsonProperty("mimeData") Optional<String> mimeData,
            @JsonProperty("messageClass") Optional<String> messageClass,
            @JsonProperty("internetCpid") Optional<String> internetCpid,
            @JsonProperty("flagData") Optional<MailFlagData> flagData,
            @JsonProperty("contentClass") Optional<String> contentClass,
            @JsonProperty("bodyBase") Optional<BodyData> bodyBase,
            @JsonProperty("nativeBodyType") Optional<Integer> nativeBodyType,
            @JsonProperty("bodyPart") Optional<BodyPart> bodyPart,
            @JsonProperty("sender") Optional<String> sender,
            @JsonProperty("receivedAsBcc") Optional<Boolean> receivedAsBcc,
            @JsonProperty("categories") Optional<List<String>> categories
    )
    {
        mTo = to;
        mCc = cc;
        mFrom = from;
        mSubject = subject;
        mReplyTo = replyTo;
        mDataReceived = dataReceived;
        mDisplayTo = displayTo;
        mThreadTopic = threadTopic;
        mPriority = priority;
        mRead = read;
        mAttachments = attachments;
        mBody = body;
        mMimeData = mimeData;
        mMessageClass = messageClass;
        mInternetCpid = internetCpid;
        mFlagData = flagData;
        mContentClass = contentClass;
        mBodyBase = bodyBase;
        mNativeBodyType = nativeBodyType;
        mBodyPart = bodyPart;
        mSender = sender;
        mReceivedAsBcc = receivedAsBcc;
        mCategories = categories;
    }

    /**
     * Every field starts as an empty Optional, so a getter on an instance built this way never
     * returns null. Setters then fill fields one at a time in any order.
     */
    public MailCommandData() {
        mTo = new Optional<String>();
        mCc = new Optional<String>();
        mFrom = new Optional<String>();
        mSubject = new Optional<String>();
        mReplyTo = new Optional<String>();
        mDataReceived = new Optional<String>();
        mDisplayTo = new Optional<String>();
        mThreadTopic = new Optional<String>();
        mPriority = new Optional<MailPriority>();
        mRead = new Optional<Boolean>();
        mAttachments = new Optional<List<MailAttachment>>();
        mBody = new Optional<String>();
        mMimeData = new Optional<String>();
        mMessageClass = new Optional<String>();
        mInternetCpid = new Optional<String>();
        mFlagData = new Optional<MailFlagData>();
        mContentClass = new Optional<String>();
        mNativeBodyType = new Optional<Integer>();
        mBodyBase = new Optional<BodyData>();
        mBodyPart = new Optional<BodyPart>();
        mSender = new Optional<String>();
        mReceivedAsBcc = new Optional<Boolean>();
        mCategories = new Optional<List<String>>();
    }

    /**
     * Each setter builds a new Optional around the value rather than changing the old one, so a
     * wrapper obtained earlier from a getter keeps its earlier content.
     */
    public void setTo(String to) {
        mTo = new Optional<String>(to);
    }

    public Optional<String> getTo() {
        return mTo;
    }

    public void setCc(String cc) {
        mCc = new Optional<String>(cc);
    }

    public Optional<String> getCc() {
        return mCc;
    }

    public void setFrom(String from) {
        mFrom = new Optional<String>(from);
    }

    public Optional<String> getFrom() {
        return mFrom;
    }

    public void setSubject(String subject) {
        mSubject = new Optional<String>(subject);
    }

    public Optional<String> getSubject() {
        return mSubject;
    }

    public void setReplyTo(String replyTo) {
        mReplyTo = new Optional<String>(replyTo);
    }

    public Optional<String> getReplyTo() {
        return mReplyTo;
    }

    /**
     * The value is taken as a string; no date parsing or format check happens here.
     */
    public void setDataReceived(String dataReceived) {
        mDataReceived = new Optional<String>(dataReceived);
    }

    public void setDisplayTo(String displayTo) {
        mDisplayTo = new Optional<String>(displayTo);
    }

    public Optional<String> getDisplayTo() {
        return mDisplayTo;
    }

    public Optional<String> getDataReceived() {
        return mDataReceived;
    }

    public void setThreadTopic(String threadTopic) {
        mThreadTopic = new Optional<String>(threadTopic);
    }

    public Optional<String> getThreadTopic() {
        return mThreadTopic;
    }

    public void setPriority(MailPriority priority) {
        mPriority = new Optional<MailPriority>(priority);
    }

    public Optional<MailPriority> getPriority() {
        return mPriority;
    }

    /**
     * The primitive argument is boxed into the Optional, so this setter cannot store a null read
     * flag; setReceivedAsBcc and setNativeBodyType behave the same way.
     */
    public void setRead(boolean read) {
        mRead = new Optional<Boolean>(read);
    }

    public Optional<Boolean> getRead() {
        return mRead;
    }

    public void setAttachments(List<MailAttachment> attachments) {
        mAttachments = new Optional<List<MailAttachment>>(attachments);
    }

    public Optional<List<MailAttachment>> getAttachments() {
        return mAttachments;
    }

    /**
     * Sets only the plain body string; mMimeData and mBodyBase stay as they were.
     */
    public void setBody(String body) {
        mBody = new Optional<String>(body);
    }

    public void setMimeData(String mimeData) {
        mMimeData = new Optional<String>(mimeData);
    }

    public Optional<String> getMimeData() {
        return mMimeData;
    }

    public void setMessageClass(String messageClass) {
        mMessageClass = new Optional<String>(messageClass);
    }

    public Optional<String> getMessageClass() {
        return mMessageClass;
    }

    public void setInternetCpid(String internetCpid) {
        mInternetCpid = new Optional<String>(internetCpid);
    }

    public Optional<String> getInternetCpid() {
        return mInternetCpid;
    }

    public void setFlagData(MailFlagData flagData) {
        mFlagData = new Optional<MailFlagData>(flagData);
    }

    public void setContentClass(String contentClass) {
        mContentClass = new Optional<String>(contentClass);
    }

    public Optional<MailFlagData> getFlagData() {
        return mFlagData;
    }

    public Optional<String> getContentClass() {
        return mContentClass;
    }

    public void setBodyBase(BodyData bodyBase) {
        mBodyBase = new Optional<BodyData>(bodyBase);
    }

    public void setNativeBodyType(int nativeBodyType) {
        mNativeBodyType = new Optional<Integer>(nativeBodyType);
    }

    public Optional<Integer> getNativeBodyType() {
        return mNativeBodyType;
    }

    /**
     * Fills mBodyPart, the same field that the Jackson constructor fills from the bodyPart
     * property.
     */
    public void setBaseBodyPart(BodyPart bodyPart) {
        mBodyPart = new Optional<BodyPart>(bodyPart);
    }

    public Optional<BodyPart> getBodyPart() {
        return mBodyPart;
    }

    public void setSender(String sender) {
        mSender = new Optional<String>(sender);
    }

    public Optional<String> getSender() {
        return mSender;
    }

    public void setReceivedAsBcc(boolean receivedAsBcc) {
        mReceivedAsBcc = new Optional<Boolean>(receivedAsBcc);
    }

    public Optional<Boolean> getReceivedAsBcc() {
        return mReceivedAsBcc;
    }

    /**
     * Wraps the caller's list by reference without copying it.
     */
    public void setCategories(List<String> categories) {
        mCategories = new Optional<List<String>>(categories);
    }

    public Optional<List<String>> getCategories() {
        return mCategories;
    }

    /**
     * Returns the plain body string through the ApplicationData interface. NoteCommandData's
     * version returns an empty Optional, so generic callers get a body string only from mail.
     */
    @Override
    public Optional<String> getBody() {
        return mBody;
    }

    @Override
    public Optional<BodyData> getBodyBase() {
        return mBodyBase;
    }

    /**
     * Double dispatch: passing this as a MailCommandData selects the interpreter's mail-specific
     * overload. That overload receives the action factory, and its result of type T is returned
     * unchanged.
     */
    @Override
    public <T> T interpret(final ApplicationDataInterpreter<T> interpreter, final ActionFactoryWithSyncState actionFactory) {
        return interpreter.interpret(this, actionFactory);
    }
}
