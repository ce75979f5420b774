/*
 * Wraps the policy encoding in a TAG_EASPROVISIONDOC element: it opens the element, lets the
 * injected PoliciesEncoder write the given policy values, then closes the element.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.PoliciesEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.ProvisionDataEncoder;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyValue;

import java.io.IOException;
import java.util.List;

public class ProvisionDataEncoder120 implements ProvisionDataEncoder {

    private static final int TAG_EASPROVISIONDOC = 3597;

    private PoliciesEncoder mPoliciesEncoder;

    public ProvisionDataEncoder120(PoliciesEncoder policiesEncoder) {
        mPoliciesEncoder = policiesEncoder;
    }

    @Override
    public void encode(AsWriter writer, List<PolicyValue> policyValues) throws IOException {
        writer.writeTagWithContent(TAG_EASPROVISIONDOC);

        // Runs between the open tag and the end tag, so the policies nest inside the document
        // element.
        mPoliciesEncoder.encode(writer, policyValues);

        writer.writeEndTag();
    }
}
