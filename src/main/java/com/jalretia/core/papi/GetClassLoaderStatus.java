/*
 * Reports which classes are tracked by the injected ClassLoaderStatus when a previous class loader
 * is in use. In that case handle walks the status object's class iterator and returns the fully
 * qualified names in a "classes" array. Otherwise it returns an ok response that carries only a
 * message.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.base.ClassLoaderStatus;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.Iterator;

public class GetClassLoaderStatus extends ZEPAPIHandler
{
    private final ClassLoaderStatus mClassLoaderStatus;

    @Inject
    public GetClassLoaderStatus(ClassLoaderStatus classLoaderStatus)
    {
        mClassLoaderStatus = classLoaderStatus;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
    {
        ZEPAPIResponse response = new ZEPAPIResponse();
        if (mClassLoaderStatus.isPreviousClassLoaderUsed())
        {
            JSONArray classList = new JSONArray();
            for(Iterator<Class<?>> iterator = mClassLoaderStatus.getInitializedClasses(); iterator.hasNext();)
            {
                Class<?> currentClass = iterator.next();
                classList.put(currentClass.getName());
            }

            JSONObject message = new JSONObject();
            message.put("classes", classList);
            response.setOk().setResponse(message);
        }
        else
        {
            // Both branches are marked ok, so clients tell them apart by whether "classes" is
            // present or only the message.
            response.setOk().setMessage("No previous class loader");
        }
        return response;
    }
}
