/*
 * Provides the base for a module operation that is queued, run through exec and finished with
 * close(outcome); subclasses supply doOperation, the notification group and the operation groups.
 * Parameters are kept in a concurrent map and counters in a ZELegacyOperationContext, and both
 * feed the texts that the nt* methods build. Progress feedback is keyed by host. A local operation
 * stores it in mFeedbackMap under mLock, and readers can block in getFeedback until a writer
 * signals. A remote operation instead hands it to a RemoteFeedbackNotifier thread, which forwards
 * the latest map to the requesting host, and stopOperation sets a flag that checkOperationState
 * turns into a StoppedByUserError.
 */
package com.jalretia.op;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.OperationEndHook;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.license.LicenseManagerImp;
import com.jalretia.license.licenses.MigLicense;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;
import com.jalretia.utils.JalretiaVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Account;
import org.openzal.zal.Utils;
import org.openzal.zal.ZalBuildInfo;
import org.openzal.zal.ZalVersion;
import org.openzal.zal.lib.ZimbraVersion;

public abstract class ZEOperation {
    /**
     * Maps the name returned by getModuleName to the word used in the zxsuite monitor command; it
     * is filled once by the static block below.
     */
    private static final Map<String, String> MODULE_CLI_NAMES = new HashMap<>();
    private final PackageVendor mPackageVendor;
    static {
        MODULE_CLI_NAMES.put("ZxAdmin", "admin");
        MODULE_CLI_NAMES.put("ZxBackup", "backup");
        // The ZxPowerstore entry depends on the vendor: "hsm" when PackageVendor reports a Zimbra
        // build, "powerstore" otherwise.
        if (PackageVendor.sInstance.isZimbraVersion()) {
            MODULE_CLI_NAMES.put("ZxPowerstore", "hsm");
        } else {
            MODULE_CLI_NAMES.put("ZxPowerstore", "powerstore");
        }
    }

    public static final String KEY_NOTES = "notes";

    private ZELegacyOperationContext mContext;
    /**
     * Holds the last map passed to the protected setFeedback(Map) and is read by
     * getLastFeedbackInfo; it stays null until that method runs, since the public host overload
     * never sets it.
     */
    protected Map<String, Object> mLastFeedback = null;
    /**
     * The default hook does nothing, so close can call it without a null check until
     * setOperationEndHook replaces it.
     */
    protected OperationEndHook endHook = new OperationEndHook() {
        @Override
        public void onOperationEnd(ZEOperation op) {
        }
    };
    private Map<String, Object> mParameterMap;
    /**
     * Created lazily under mLock by the first remote setFeedback and dropped by close.
     */
    private RemoteFeedbackNotifier mFeedbackNotifier;
    private String mModName;
    private final String mOpName;
    private final String mOpDescName;

    /**
     * Outcome codes passed to close and on to onClose.
     */
    public static final int OUTCOME_OK = 0;
    public static final int OUTCOME_EXCEPTION = 1;
    public static final int OUTCOME_INTERRUPTED = 2;
    public static final int OUTCOME_NONE = 3;
    private boolean mUserOperation;
    private boolean mStarted;

    private Boolean mMustNotify;
    private boolean mCompleted;
    private SeverityLevel mNotificationLevel;
    private final UUID mUUId;
    /**
     * For a remote operation, the id of its counterpart on the requesting host, sent as remoteId
     * with every feedback request; null for local operations.
     */
    private final UUID mRemoteUUId;
    /**
     * Set by addedToQueue to wall-clock milliseconds; -1 means the operation was never queued.
     */
    private long mAddTime = -1;
    protected final Account mRequester;


    /**
     * Written and read only inside synchronized(this) blocks, in stopOperation and
     * isOperationStopped.
     */
    private Boolean mOperationStopped;
    private final boolean mRemoteOperation;
    private final String mRemoteHost;

    /**
     * Guards mFeedbackMap and mFeedbackNotifier; mFeedbackCondition is signalled on every local
     * feedback update.
     */
    protected final ReentrantLock mLock;
    protected final Condition mFeedbackCondition;

    private final ConfigAccessor mConfigAccessor;

    private boolean mDedicatedLog = false;
    protected SeverityLevel mDedicatedLogLevel;
    private boolean mHasWarning = false;
    private boolean mGlobalOperation;

    /**
     * Runs a background thread that forwards a remote operation's feedback to mRemoteHost. Only
     * one pending update is kept, because notify overwrites the host and map, so updates that
     * arrive faster than they can be sent are coalesced and only the newest goes out.
     */
    class RemoteFeedbackNotifier extends Thread
    {
        /**
         * Uses its own lock, separate from the operation's mLock, so a slow network send never
         * blocks getFeedback or setFeedback.
         */
        protected final ReentrantLock mLock = new ReentrantLock();
        protected final Condition mCondition = mLock.newCondition();
        protected final String mRemoteHost;
        protected final UUID mRemoteUUId;
        protected boolean mNewNotify = false;
        protected String mHost = null;
        protected Map<String, Object> mFeedback = null;
        protected boolean mStopped = false;

        RemoteFeedbackNotifier(String remoteHost, UUID remoteId) {
            super();
            mRemoteHost = remoteHost;
            mRemoteUUId = remoteId;

            // The thread is named after the enclosing operation and started from the constructor,
            // so it is running as soon as the notifier exists.
            setName(getLoggerName() + " Thread");
            start();
        }

        /**
         * Builds a setFeedback request with module, reporting host, remote id and feedback, sends
         * it to mRemoteHost and reads the JSON reply before closing the stream. Failures propagate
         * to run, which logs them at debug level.
         */
        protected void sendNotification(String host, Map<String, Object> feedback) throws Exception {
            JSONObject request = new JSONObject();

            request.put("module", getModuleName());
            request.put("action", "setFeedback");
            request.put("host", host);
            request.put("remoteId", mRemoteUUId);
            request.put("feedback", new JSONObject(feedback));

            ZELinkStream stream = new ZEClientHelper().sendRequestTo(request, mRemoteHost);
            stream.getJSON();
            stream.close();
        }

        /**
         * Each pass waits up to 10 seconds or until notify signals, then sends the pending update
         * if there is one. The timed wait makes the loop recheck mStopped at least every 10
         * seconds, because shutdown does not signal the condition.
         */
        public void run() {
            while (true) {
                mLock.lock();
                try {
                    if (mStopped) {
                        return;
                    }
                    try {
                        mCondition.await(10000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                    if (mNewNotify) {
                        // The host and map are copied and the flag is cleared while the lock is
                        // held. The lock is then released for the send, so notify can store a
                        // newer update meanwhile, and that update goes out on a later pass.
                        String host = mHost;
                        Map<String, Object> feedback = mFeedback;
                        mNewNotify = false;
                        mLock.unlock();
                        try {
                            sendNotification(host, feedback);
                        } catch (Throwable ex) {
                            ZELog.core.debug("Exception" + Utils.exceptionToString(ex));
                        } finally {
                            // The lock is reacquired so that the outer finally's unlock stays
                            // paired with the lock taken at the top of the loop.
                            mLock.lock();
                        }
                    }
                } finally {
                    mLock.unlock();
                }
            }
        }

        /**
         * Replaces any update not yet sent and wakes the thread.
         */
        public void notify(String host, Map<String, Object>feedback) {
            mLock.lock();
            try {
                mHost = host;
                mFeedback = feedback;
                mNewNotify = true;
                mCondition.signalAll();
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Only sets the flag. The thread returns at its next check, after its current wait ends
         * and any pending update has been sent.
         */
        public void shutdown() {
            mLock.lock();
            try {
                mStopped = true;
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Creates a local operation with a random id and no remote id or host.
     */
    public ZEOperation(Account requester, String origin, String modName, String opName, String opDescName, ConfigAccessor configAccessor) {
        this(requester, origin, modName, opName, opDescName, UUID.randomUUID(), null, false, null, configAccessor);
    }

    /**
     * Creates a remote operation: the given id becomes the remote id used in feedback requests,
     * and this instance gets a fresh random id of its own.
     */
    public ZEOperation(Account requester, String origin, String modName, String opName, String opDescName, UUID id, String remoteHost, ConfigAccessor configAccessor) {
        this(requester, origin, modName, opName, opDescName, UUID.randomUUID(), id, true, remoteHost, configAccessor);
    }

    private ZEOperation(Account requester, String origin, String modName, String opName, String opDescName, UUID id, UUID remoteId, boolean remoteOperation, String remoteHost, ConfigAccessor configAccessor) {
        mModName = modName;
        mOpName = opName;
        mOpDescName = opDescName;
        mConfigAccessor = configAccessor;

        // init members
        mLock = new ReentrantLock();
        mFeedbackCondition = mLock.newCondition();
        mFeedbackMap = new HashMap<String, Map<String, Object>>();
        // ConcurrentHashMap rejects null values, which is why setParameter turns a null value into
        // a removal.
        mParameterMap = new ConcurrentHashMap();
        mContext = new ZELegacyOperationContext();
        mUUId = id;
        mRemoteUUId = remoteId;
        mUserOperation = false;
        mMustNotify = false;
        mStarted = false;
        mNotificationLevel = SeverityLevel.INFORMATION;
        mDedicatedLogLevel = SeverityLevel.INFORMATION;
        mOperationStopped = false;
        mRemoteOperation = remoteOperation;
        mFeedbackNotifier = null;
        mRemoteHost = remoteHost;
        mGlobalOperation = false;
        mRequester = requester;
        mPackageVendor = PackageVendor.sInstance;

        // set basic parameters
        setParameter("origin", origin);
    }

    public Account getRequesterAccount() {
        return mRequester;
    }

    public String getRequesterEmailAddress() {
        return getRequesterAccount().getName();
    }

    public void addedToQueue() {
        mAddTime = System.currentTimeMillis();
    }
    
    public long getAddedToQueueTime() {
        return mAddTime;
    }
    
    public String getOrigin() {
        return (String) getParameter("origin");
    }

    /**
     * Chains origins, for example origin "Cron" and newOrigin "restore" give "Cron => restore".
     */
    public String newOrigin(String newOrigin) {
        return getOrigin() + " => " + newOrigin;
    }

    public void setGlobalOperation(boolean global) {
        mGlobalOperation = global;
    }

    public boolean isGlobalOperation() {
        return mGlobalOperation;
    }

    public boolean isRemoteOperation () {
        return mRemoteOperation;
    }

    public String getRemoteHost () {
        return mRemoteHost;
    }
            
    protected String getNotes() {
        return getContext().getString("notes");
    }        
    
    public void addNote(String note) {
        // Stores the note, with a newline appended, under the same key that getNotes reads.
        getContext().setAttr("notes", note + "\n");
    }
    
    public void setOperationEndHook(OperationEndHook hook) {
        endHook = hook;
    }
    
    public void setStartTime() {
        // Uses the same key as KEY_START_TIME; the value is a boxed long, which getStartTime casts
        // back to Long.
        setParameter("OpStartTime", System.currentTimeMillis());
    }

    protected abstract NotificationGroup getNotificationGroup();
    
    /**
     * Files the map under the current server, remembers it in mLastFeedback and clears the
     * force-update flag that a timed-out reader may have raised.
     */
    protected void setFeedback(Map<String, Object> feedback) {
        setFeedback(mConfigAccessor.getCurrentServer(), feedback);
        mLastFeedback = feedback;
        setForceFeedbackUpdate(false);
    }
        
    /**
     * For a local operation the map replaces that host's entry and wakes every thread blocked in
     * getFeedback. For a remote one the map goes to the notifier thread, which is created on first
     * use under mLock so concurrent callers share one thread.
     */
    public void setFeedback(String host, Map<String, Object> feedback) {
        if (!isRemoteOperation()) {
            mLock.lock();
            try {
                mFeedbackMap.put(host, feedback);
                mFeedbackCondition.signalAll();
            } finally {
                mLock.unlock();
            }
        } else {
            mLock.lock();
            try {
                if (mFeedbackNotifier == null)
                    mFeedbackNotifier = new RemoteFeedbackNotifier(mRemoteHost, mRemoteUUId);
                mFeedbackNotifier.notify(host, feedback);
            } finally {
                mLock.unlock();
            }

        }
    }

    private Map<String, Map<String, Object>> mFeedbackMap;
    /**
     * Set when a getFeedback wait times out and cleared by the next protected setFeedback(Map); it
     * is atomic so readers and the operation thread need no lock for it.
     */
    private AtomicBoolean mForceFeedbackUpdate = new AtomicBoolean(false);
    
    public void setForceFeedbackUpdate() {
        mForceFeedbackUpdate.set(true);
    }

    public void setForceFeedbackUpdate(boolean value) {
        mForceFeedbackUpdate.set(value);
    }
    
    public boolean getForceFeedbackUpdate() {
        return mForceFeedbackUpdate.get();
    }
    
    public String getState() {
        return isStarted() ? "started" : "queued";
    }
    
    public boolean isVisibleByUser() {
        return true;
    }
    
    /**
     * With waitforChange the call blocks until the next setFeedback signal, and a null or zero
     * timeout waits without limit. On timeout the force-update flag is set and an empty map is
     * returned. Without waitforChange the current feedback of all hosts is merged at once.
     */
    public HashMap<String, Object> getFeedback(boolean waitforChange, Long timeout) {
        mLock.lock();
        try {
            if (waitforChange) {
                try {
                    if (timeout == null || timeout == 0){
                        mFeedbackCondition.await();
                    } else {
                        if(!mFeedbackCondition.await(timeout, TimeUnit.MILLISECONDS)){
                            setForceFeedbackUpdate();
                            return new HashMap<String, Object>();
                        }
                    }
                } catch (InterruptedException ex) {
                }
            }

            // Takes a snapshot of the hosts in HashMap order, so which host counts as first is not
            // fixed.
            Object[] hostList = mFeedbackMap.keySet().toArray();

            HashMap<String, Object> mixedFeedback;

            if (hostList.length > 0) {
                // The result is a copy of the first host's map, so callers may modify it without
                // touching mFeedbackMap. A number of the first host is summed with the numbers the
                // other hosts report under its key; any other value is kept as it is.
                mixedFeedback = new HashMap<String, Object>(mFeedbackMap.get(hostList[0]));

                // Only keys present in the first host's map reach the result; keys reported only
                // by other hosts are dropped.
                Iterator<String> keyIt = mixedFeedback.keySet().iterator();
                while (keyIt.hasNext()) {
                    String key = keyIt.next();
                    Object value = mixedFeedback.get(key);

                    for (int n = 1; n < hostList.length; n++) {
                        try {
                            // Both sides are parsed from their string form, so a summed value
                            // becomes a Float: first host "done"=3 and second host "done"=4 give
                            // 7.0. If a host lacks the key, "null" fails to parse, the error is
                            // logged and the value summed so far is kept.
                            value = Float.valueOf(String.valueOf(value)) + Float.valueOf(String.valueOf(mFeedbackMap.get(hostList[n]).get(key)));
                        } catch (NumberFormatException ex) {
                            ZELog.core.debug(this, "Unable to mix feedback:" + key);
                        }
                    }
                    mixedFeedback.put(key, value);
                }
            } else {
                mixedFeedback = new HashMap<String, Object>();
            }
            return mixedFeedback;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Publishes an empty map, which still wakes waiting readers and clears the force-update flag.
     */
    public void feedback() {
        HashMap<String, Object> feedback = new HashMap<String, Object>();
        setFeedback(feedback);
    }
    
    //gives the name used for logging the operation
    public String getLoggerName() {
        return "[" + getUUId().toString() + "] " + getName();
    }
    
    //gives the unique id of this operation
    public UUID getUUId() {
        return mUUId;
    }
    
    //gives the user-friendly name of the operation
    public String getDescName() {
        return mOpDescName;
    }
         
    //gives the id and usually helps in determining the name of the class
    public String getName() {
        return mOpName;
    }

    public String getModuleName() {
        return mModName;
    }

    public String getCommercialModuleName() {
        // Resolves through ModuleName.fromString, not through MODULE_CLI_NAMES.
        return ModuleName.fromString(mModName).getCommercialName();
    }

    public String getMonitorCommand() {
        // With a MigLicense installed the command uses zxmig migration monitor; otherwise it uses
        // the module's word from MODULE_CLI_NAMES.
        if (LicenseManagerImp.getInstance().getLicense() instanceof MigLicense) {
            return "zxmig migration monitor " + getUUId();
        } else {
            return "zxsuite " + MODULE_CLI_NAMES.get(getModuleName()) + " monitor " + getUUId();
        }
    }

    protected void setParameter(String key, Object value) {
        // Null cannot be stored in the concurrent map, so a null value removes the key instead.
        if (value == null) {
            removeParameter(key);
        } else {
            mParameterMap.put(key, value);
        }
    }
    
    protected void removeParameter(String key) {
        mParameterMap.remove(key);
    }
    
    /**
     * Returns def only when the key is absent, since stored values are never null.
     */
    protected Object getParameter(String key, Object def) {
        Object par = getParameter(key);
        if (par == null)
            return def;
        return par;
    }
    
    protected Object getParameter(String key) {
        if (!mParameterMap.containsKey(key))
            return null;
        return mParameterMap.get(key);
    }

    public Map getParameterMap() {
        return mParameterMap;
    }
    
    /**
     * The new list is stored in the parameter map first, and add then works on that same object,
     * so the map sees the element.
     */
    protected void addToLinkedList(String key, Object obj) {
        List list = getLinkedList(key);
        if (list == null) {
            list = new LinkedList<Object>();
            setParameter(key, list);
        }
        list.add(obj);
    }
    
    protected void delFromLinkedList(String key, Object obj) {
        List list = getLinkedList(key);
        if (list != null)
            list.remove(obj);
    }

    protected List getLinkedList(String key) {
        return (List) getParameter(key, null);
    }

    protected List<String> getStringLinkedList (String key) {
        return getLinkedList(key);
    }

    protected List<Integer> getIntegerLinkedList (String key) {
        return getLinkedList(key);
    }

    protected List<Long> getLongLinkedList (String key) {
        return getLinkedList(key);
    }

    /**
     * When the key is missing, a new empty set is returned but not stored. Callers that add to it
     * must store it back with setParameter, as addAdditionalNotificationEmail does.
     */
    protected Set getSet(String key) {
        Set set = (Set) getParameter(key, null);
        if (set == null)
            set = new HashSet();
        return set;
    }

    public ZELegacyOperationContext getContext() {
        return mContext;
    }

    public String toString() {
        return "UUID=" + getUUId().toString() + " module=" + getModuleName() + " name=" + getName();
    }

    /**
     * Fills the template from both the parameters and the context attributes.
     */
    public String notificationText(String template) {
        return TextUtils.formatText(template, mParameterMap, mContext.getMap());
    }

    public Map<String, Object> getParametersMap() {
        return mParameterMap;
    } 
    
    public void onClose(int outcome) {
    }

    /**
     * Runs the subclass onClose, then the end hook, then stops the remote notifier. A hook
     * exception is logged as a warning and not rethrown, so the notifier is still shut down.
     */
    public final void close(int outcome) {
        onClose(outcome);
        
        try {
            endHook.onOperationEnd(this);
        } catch (Throwable e) {
            ZELog.core.warn(Utils.exceptionToString(e));
        }

        if (isRemoteOperation()) {
            mLock.lock();
            try {
                if (mFeedbackNotifier != null) {
                    mFeedbackNotifier.shutdown();
                    // Cleared under mLock, so a later remote setFeedback would start a new
                    // notifier thread.
                    mFeedbackNotifier = null;
                }
            } finally {
                mLock.unlock();
            }
        }
    }

    public void setUserOperation(boolean flag) {
        mUserOperation = flag;
    }
    
    public boolean isUserOperation() {
        return mUserOperation;
    }

    public void setMustNotify(boolean mustNotify) {
        mMustNotify = mustNotify;
    }
    
    public boolean mustNotify() {
        return mMustNotify;
    }

    public Set<String> additionalNotificationEmails() {
        return getSet(KEY_NOTIFICATION_EMAILS);
    }

    /**
     * A null set is ignored; otherwise the emails are merged into the stored set, or a new one,
     * which is then stored back.
     */
    public void addAdditionalNotificationEmail(Set<String> emails) {
        if(emails==null) return;

        Set<String> additionalEmails = this.additionalNotificationEmails();
        for (String email : emails){
            additionalEmails.add(email);
        }
        setParameter(KEY_NOTIFICATION_EMAILS,additionalEmails);
    }

    public void addAdditionalNotificationEmail(String email) {
        Set<String> additionalEmails = this.additionalNotificationEmails();
        additionalEmails.add(email);
        setParameter(KEY_NOTIFICATION_EMAILS,additionalEmails);
    }

    public void setAdditionalNotificationEmails(Set<String> emails){
        setParameter(KEY_NOTIFICATION_EMAILS,emails);
    }

    public void stopOperation() {
        synchronized (this) {
            mOperationStopped = true;
        }
    }
    
    public boolean isOperationStopped() {
        synchronized (this) {
            return mOperationStopped;
        }
    }

    /**
     * Throws only after stopOperation has been called; the flag is never reset, so every later
     * call throws too.
     */
    public void checkOperationState() throws OperationStoppedError {
        if (isOperationStopped())
            throw new StoppedByUserError(this);
    }
    
    protected abstract void doOperation() throws OperationBlockingError;
    
    /**
     * Returns WARNING once setHasWarning has been called and INFORMATION otherwise.
     */
    protected SeverityLevel getOperationCompletedNotificationLevel() {
        return mHasWarning ? SeverityLevel.WARNING : SeverityLevel.INFORMATION;
    }

    protected void setHasWarning() {
        mHasWarning = true;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * mStarted is set before doOperation, so getState reports "started" while it runs.
     * KEY_COMPLETED is incremented in finally, so it also counts failed runs. KEY_FAILED is added
     * only for OperationBlockingError, which is rethrown; other throwables propagate without it.
     */
    public final void exec() throws OperationBlockingError{
        setStartTime();
        mStarted = true;

        try {
            doOperation();
        } catch(OperationBlockingError ex) {
            // increase counter
            getContext().inc(KEY_FAILED);
            // throw downward exception
            throw ex;
        } finally {
            getContext().inc(KEY_COMPLETED);
        }

    }
    
    /**
     * True once exec has returned or thrown at least once, whether or not doOperation succeeded.
     */
    public boolean isCompleted() {
        Integer completed = (Integer) getContext().getAttr(KEY_COMPLETED);
        return (completed != null && completed > 0 ? true : false);
    }
    
    public Long getStartTime() {
        return (Long) getParameter(KEY_START_TIME);
    }

    public int incErrorCount() {
        return getContext().inc(KEY_ERROR_COUNT);
    }
    
    public int getErrorCount() {
        Integer count = (Integer) getContext().getAttr(KEY_ERROR_COUNT);
        // Zero until the first incErrorCount.
        return count == null ? 0 : count.intValue();
    }

    public int incWarningCount() {
        return getContext().inc(KEY_WARNING_COUNT);
    }

    public int getWarningCount() {
        Integer count = (Integer) getContext().getAttr(KEY_WARNING_COUNT);
        return count == null ? 0 : count.intValue();
    }
    
    public boolean dedicatedLog() {
        return mDedicatedLog;
    }

    /**
     * The boolean overload switches the dedicated log on or off, while the SeverityLevel overload
     * below sets only its level.
     */
    public void setDedicatedLog(boolean dedicatedLog) {
        mDedicatedLog = dedicatedLog;
    }

    public SeverityLevel getDedicatedLogLevel() {
        return mDedicatedLogLevel;
    }

    public void setDedicatedLog(SeverityLevel level) {
        mDedicatedLogLevel = level;
    }
    
    public String getOperationInfo() {
        String text = "";
        // Origin "Cron" marks a scheduled operation and takes precedence over the requester line.
        if (getOrigin().equals("Cron")) {
            text += "Scheduled operation\n";
        } else if (mRequester != null) {
            text += "Operation requested by: " + mRequester.getName() + "\n";
        }

        text += "\n";
        text += mPackageVendor.getCommercialName() +" Version: " + JalretiaVersion.current.toString() + "\n";
        text += "commit: f05460b2622f19a08c3c5aef60d87e3fd37bff13\n";

        text += "\nZal Version: " + ZalVersion.current.toString() + "\n";
        text += "Zal commit: " + ZalBuildInfo.COMMIT + "\n";

        // On a non-network setup, a version string containing "NETWORK" gets "(OSE patched)"
        // appended, so "X_NETWORK" becomes "X_NETWORK(OSE patched)".
        if (mConfigAccessor.isNetwork()) {
            text += "Zimbra version: " + ZimbraVersion.FULL_VERSION + "\n\n";
        } else {
            String fullVersion = ZimbraVersion.FULL_VERSION;
            
            if (fullVersion.contains("NETWORK")) 
                fullVersion += "(OSE patched)";
            
            text += "Zimbra version: " + fullVersion + "\n\n";
        }

        return text;
    }    
    
    /**
     * Builds the start notice with id, host, log path (only with a dedicated log), monitor command
     * and operation info. debugInfo appends the parameter and context dumps, and the level is
     * always INFORMATION.
     */
    public Notification ntOperationStarted(boolean debugInfo) {
        String subject = getCommercialModuleName() + " Notification, " + getDescName() + " started.";
        String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";
        text += "Operation " + getDescName() + " Started.\n";
        text += "\n";
        text += "Operation Id: " + getUUId().toString() + "\n";
        text += "Operation Host: " + mConfigAccessor.getCurrentServer() + "\n";
      if (dedicatedLog())
          text += "Operation Log path: " + ZELogWriterOperation.getLogPath(this)+"\n";
      text += "Monitor Command: " + getMonitorCommand() + "\n";
        text += "\n";

        text += getOperationInfo();
        
        if (debugInfo) {
            text += "- debug info -\n";
            text += " -- parameters --\n";
            text += TextUtils.dumpMap(getParametersMap());
            text += " -- context --\n";
            text += TextUtils.dumpMap(getContext().getMap());
        }
        
        return new ZESimpleNotification(getNotificationGroup(), subject, text, SeverityLevel.INFORMATION,getUUId().toString(), additionalNotificationEmails());
    }
    
    /**
     * Returns empty text unless the operation was started and has a start time. For example, a
     * start of 1000 ms and completedTime of 61000 pass 60000 ms to durationToString.
     */
    protected String addDurationInfo(long completedTime) {
        String text = "";
        
        if (this.isStarted()) {
            if (getStartTime() != null) {
                text += "Operation Start Time: " + DateUtils.createDateFormat().format(getStartTime()) + "\n";
                text += "Operation Duration: " + ZEUtils.durationToString(completedTime - getStartTime()) + "\n";
            }
        }
        
        return text;
    }



    /**
     * Uses INFORMATION regardless of getOperationCompletedNotificationLevel and includes neither
     * duration nor last-feedback text.
     */
    public Notification ntOperationCompleted(boolean debugInfo, long completedTime) {
        String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
        String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";
        text += "Operation " + getDescName() + " Completed.\n";
        text += "\n";
        text += "Operation Id: " + getUUId().toString() + "\n";
        text += "Operation Host: " + mConfigAccessor.getCurrentServer() + "\n";

        text += "\n";
        text += getOperationInfo();
                
        if (debugInfo) {
            text += "- debug info -\n";
            text += " -- parameters --\n";
            text += TextUtils.dumpMap(getParametersMap());
            text += " -- context --\n";
            text += TextUtils.dumpMap(getContext().getMap());
        }
        
        return new ZESimpleNotification(getNotificationGroup(), subject, text, SeverityLevel.INFORMATION, getUUId().toString() ,additionalNotificationEmails());
    }
    
    /**
     * The subject uses the plain module name rather than the commercial one. The level is WARNING,
     * and the text ends with the last-feedback block.
     */
    public Notification ntOperationInterrupted(boolean debuginfo, OperationStoppedError ex) {
        String subject = getModuleName() + " Notification, " + getDescName() + " interrupted.";
        StringBuilder sb = new StringBuilder();
        sb.append("This is an automated notification from ")
                .append(getModuleName())
                .append(" about ")
                .append(getDescName())
                .append(".\n")
                .append("\n")
                .append("Operation ")
                .append(getDescName())
                .append(" was Interrupted: ").append(ex.toString()).append("\n");
        sb.append("\n");
        sb.append("Operation Id: ")
                .append(getUUId().toString())
                .append("\n");
        sb.append("Operation Host: ")
                .append(mConfigAccessor.getCurrentServer())
                .append("\n");
        sb.append("\n");
        sb.append(getOperationInfo());

        if (debuginfo) {
            sb.append("- debug info -\n");
            sb.append(" -- parameters --\n");
            sb.append(TextUtils.dumpMap(getParametersMap()));
            sb.append(" -- context --\n");
            sb.append(TextUtils.dumpMap(getContext().getMap()));
        }
        sb.append(getLastFeedbackInfo());

        return new ZESimpleNotification(getNotificationGroup(), subject, sb.toString(), SeverityLevel.WARNING, getUUId().toString() ,additionalNotificationEmails());
    }

    /**
     * Returns empty text unless a subclass returns a non-empty getFeedbackTemplate and the
     * protected setFeedback(Map) has run; the template is filled from that last map only.
     */
    protected String getLastFeedbackInfo() {
        String template = getFeedbackTemplate();
        if (template.isEmpty()) {
            return "";
        }
        if (null == mLastFeedback) {
            return "";
        }

        StringBuilder feedbackInfo = new StringBuilder();
        feedbackInfo.append("Last progress info:\n");
        feedbackInfo.append(TextUtils.formatText(template, mLastFeedback, null));

        return feedbackInfo.toString();
    }

    protected String getFeedbackTemplate() {
        return "";
    }

    /**
     * The full exception text is always included, the level is ERROR, and the last-feedback block
     * follows the optional debug dump.
     */
    public Notification ntOperationException(boolean debuginfo, Throwable ex) {
        String exText = Utils.exceptionToString(ex);

        String subject = getModuleName() + " Notification, " + getDescName() + " failed.";
        String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";
        text += "Operation " + getDescName() + " failed.\n";
        text += "\n";
        text += "Operation Id: " + getUUId().toString() + "\n";
        text += "Operation Host: " + mConfigAccessor.getCurrentServer() + "\n";
        text += "\n";
        text += getOperationInfo();
        text += "- exception -\n";
        text += exText + "\n";
        
        if (debuginfo) {
            text += "\n";
            text += "- debug info -\n";
            text += " -- parameters --\n";
            text += TextUtils.dumpMap(getParametersMap());
            text += " -- context --\n";
            text += TextUtils.dumpMap(getContext().getMap());
        }
        text += getLastFeedbackInfo();
        return new ZESimpleNotification(getNotificationGroup(), subject, text, SeverityLevel.ERROR, getUUId().toString() ,additionalNotificationEmails());
    }

    public abstract OperationGroupSet getOperationGroups();

    /**
     * START_TIME and NOTIFICATION_EMAILS are keys in the parameter map; the other keys name
     * counters in the context.
     */
    public static final String KEY_START_TIME = "OpStartTime";
    public static final String KEY_NOTIFICATION_EMAILS = "notificationeMails";
    public static final String KEY_FAILED = "failed";
    public static final String KEY_COMPLETED = "completed";
    public static final String KEY_ERROR_COUNT = "errorCount";
    public static final String KEY_WARNING_COUNT = "warningCount";
}
