/*
 * A daily scheduled job that, for paid licenses only, reports the year's peak number of active EAS
 * mailboxes to a remote HTTP endpoint. run reads the current count from the device database and
 * merges it with the stored yearly peak through ActiveEasReadWriter. It stores the result and then
 * posts JSON with the count and a hash of the license order id. start hands the job to the cron
 * scheduler, and getId/setId hold the operation id.
 */
package com.jalretia.mobile.services.eas;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.HttpClientProvider;
import com.jalretia.lib.switches.Service;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.licenses.License;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.op.ModuleName;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class EasMailboxCounterService implements CronOperation, Service
{

    private final DeviceDbManager      mDeviceDbManager;
    private final LicenseManager       mLicenseManager;
    private final HttpClientProvider   mHttpClientProvider;
    private final ActiveEasReadWriter  mActiveEasReadWriter;
    private final CronSchedulerService mCronSchedulerService;
    private final String               mCronString;
    /**
     * Null until setId is called; it is the only mutable field.
     */
    private       String               mCronOperationId;

    @Inject
    public EasMailboxCounterService(
            DeviceDbManager deviceDbManager,
            LicenseManager licenseManager,
            HttpClientProvider httpClientProvider,
            ActiveEasReadWriter activeEasReadWriter,
            CronSchedulerService cronSchedulerService)
    {
        mDeviceDbManager = deviceDbManager;
        mLicenseManager = licenseManager;
        mHttpClientProvider = httpClientProvider;
        mActiveEasReadWriter = activeEasReadWriter;
        mCronSchedulerService = cronSchedulerService;
        mCronOperationId = null;
        Random random = new Random();
        // The minute is chosen once per instance, between 20 and 39. For example, nextInt
        // returning 7 gives "27 5 * * *", which runs every day at 05:27.
        int minute = random.nextInt(20) + 20;
        mCronString = minute + " 5 * * *";
    }

    @Override
    public void run()
    {
        // For unpaid licenses, the run neither stores nor sends anything.
        if(!mLicenseManager.getLicense().isPaid())
        {
            return;
        }
        // Any exception ends the run silently, whether from the database, from parsing the stored
        // value, from hashing or from the HTTP post; nothing is logged.
        try
        {
            EasCount maxCount = readMaxOfTheYear();
            Container request = new ContainerImpl();
            request.putLong("active_devices", maxCount.getNumActiveMailboxes());
            request.putString("hash", createUniqueId());
            // The peak is stored before sending, so it is kept even when the post fails.
            mActiveEasReadWriter.writeValue(maxCount);

            sendRequest(request);

        }
        catch(Exception e)
        {
            //dont care, try again tomorrow
        }

    }

    /**
     * One second, applied below to the connect, connection-request and socket timeouts.
     */
    private static final int sTimeout = 1000;

    private void sendRequest(Container request) throws IOException
    {
        // The finally block closes the client whether the post succeeds or throws.
        CloseableHttpClient client = mHttpClientProvider.createDefaultClosable();
        try
        {
            HttpPost post = new HttpPost("https://easlicense.mailsuite.example/");
            try
            {
                // The body is the container serialized as JSON and encoded in UTF-8.
                post.setEntity(new StringEntity(request.toJsonString(), "application/json", "UTF-8"));
                RequestConfig custom = RequestConfig.custom().setSocketTimeout(sTimeout).setConnectTimeout(sTimeout).setConnectionRequestTimeout(sTimeout).build();
                post.setConfig(custom);
                // The response status is not examined, so only an exception counts as a failed
                // send.
                client.execute(post);
            }
            catch(UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }

        }
        finally
        {
            client.close();
        }
    }

    private String createUniqueId()
    {
        License license = mLicenseManager.getLicense();
        String orderId = String.valueOf(license.getOrderId());
        try
        {
            // Hashes the decimal order id with MD5, despite the variable name. The 16-byte digest
            // becomes a 24-character Base64 string.
            MessageDigest sha1 = MessageDigest.getInstance("MD5");
            byte[]        digest = sha1.digest(orderId.getBytes("UTF-8"));
            return Base64.encodeBase64String(digest);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }

    }

    private EasCount readMaxOfTheYear() throws ZxError
    {

        long currentActiveEasMailboxes = mDeviceDbManager.readActiveEasMailboxes();
        // The same hash is used as the stored id, so a different order id starts the yearly count
        // again from zero.
        EasCount counter = mActiveEasReadWriter.readValue(createUniqueId());
        // A stored 7 with 9 current active mailboxes gives 9; a stored 7 with 5 current gives 7.
        return counter.max(currentActiveEasMailboxes);
    }

    @Override
    public ModuleName getModule()
    {
        return ModuleName.MOBILE;
    }

    @Override
    public String getName()
    {
        return "Active EAS Mailbox Counter";
    }

    @Override
    public String getCronString()
    {
        return mCronString;
    }

    @Override
    public String getId()
    {
        return mCronOperationId;
    }

    @Override
    public void setId(String id)
    {
        mCronOperationId = id;
    }

    @Override
    public void start() throws ServiceStartException
    {
        // The scheduler receives this object, whose getCronString supplies the randomized daily
        // time.
        mCronSchedulerService.updateCronOperation(this);
    }

    @Override
    public void stop()
    {
        mCronSchedulerService.refresh(this);
    }
}
