/*
 * Builds one Container per class of service from its attribute map, in the order
 * Provisioning.getAllCos returns them. A ZimbraException anywhere in the listing or the attribute
 * reads turns the whole result into an empty list, so no partial list is returned.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimbraStoreCosContainer implements ZimbraStoreContainer
{

    private final Provisioning mProvisioning;

    public ZimbraStoreCosContainer(Provisioning provisioning) {
        this.mProvisioning = provisioning;
    }

    @Override
    public List<Container> getContainers() {
        try {
            return  backupCos();
        } catch (ZimbraException e) {
            // The empty list is immutable, so callers cannot add to it.
            return Collections.emptyList();
        }
    }

    private List<Container> backupCos() throws ZimbraException {
        List<Cos> cosList = mProvisioning.getAllCos();
        List<Container> array = new ArrayList<>();
        for (Iterator<Cos> it = cosList.iterator(); it.hasNext();) {
            Cos cos = it.next();
            Map<String, Object> attrMap = cos.getAttrs(false);
            Container tmpObj = ZEUtils.buildContainer(attrMap);
            array.add(tmpObj);
        }
        return array;
    }
}
