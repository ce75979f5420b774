/*
 * Holds a note item's subject, message class, last-modified date, categories and structured body,
 * each wrapped in the project's Optional. The package-private setters let a parser in this
 * package, such as NoteDataParser, fill the object field by field. Code in other packages only
 * reads it, through the getters or through interpret, which calls back the interpreter's note
 * overload.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

import java.util.List;

public class NoteCommandData implements ApplicationData {
    private Optional<String> mSubject;
    private Optional<String> mMessageClass;
    /**
     * Kept as the raw string read from the stream; no date parsing happens here.
     */
    private Optional<String> mLastModificatedDate;
    private Optional<List<String>> mCategories;
    private Optional<BodyData> mBodyBase;

    /**
     * Subject, message class, date, categories and body start absent.
     */
    public NoteCommandData() {
        mSubject = new Optional<String>();
        mMessageClass = new Optional<String>();
        mLastModificatedDate = new Optional<String>();
        mCategories = new Optional<List<String>>();
        mBodyBase = new Optional<BodyData>();
    }

    /**
     * Package-private like every setter here, so code outside this package cannot change a note
     * once it is built. Each call replaces the whole wrapper.
     */
    void setSubject(String subject) {
        mSubject = new Optional<String>(subject);
    }

    void setMessageClass(String messageClass) {
        mMessageClass = new Optional<String>(messageClass);
    }

    public Optional<String> getSubject() {
        return mSubject;
    }

    public Optional<String> getMessageClass() {
        return mMessageClass;
    }

    void setLastModificatedDate(String lastModificatedDate) {
        mLastModificatedDate = new Optional<String>(lastModificatedDate);
    }

    public Optional<String> getLastModificatedDate() {
        return mLastModificatedDate;
    }

    /**
     * The caller's list is wrapped by reference, not copied.
     */
    void setCategories(List<String> categories) {
        mCategories = new Optional<List<String>>(categories);
    }

    public Optional<List<String>> getCategories() {
        return mCategories;
    }

    void setBodyBase(BodyData body) {
        mBodyBase = new Optional<BodyData>(body);
    }

    /**
     * Unlike MailCommandData, this class has no body-string field, so the body is available only
     * as BodyData through getBodyBase.
     */
    @Override
    public Optional<String> getBody()
    {
        // Notes don't have Body
        return new Optional<String>();
    }

    /**
     * Passing this as a NoteCommandData selects the interpreter's note overload, and its result is
     * returned as is.
     */
    @Override
    public <T> T interpret(final ApplicationDataInterpreter<T> interpreter, final ActionFactoryWithSyncState actionFactoryWithState)
    {
        return interpreter.interpret(this, actionFactoryWithState);
    }

    @Override
    public Optional<BodyData> getBodyBase()
    {
        return mBodyBase;
    }
}
