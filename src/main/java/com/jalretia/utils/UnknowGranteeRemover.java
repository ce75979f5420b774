package com.jalretia.utils;

import org.openzal.zal.ACE;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.Grants;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Targetby;
import org.openzal.zal.provisioning.TargetType;

public class UnknowGranteeRemover
{
    private Provisioning mProvisioning;
    private final TargetType mTargetType;
    private final Targetby mTargetBy;
    private String mTarget;

    public UnknowGranteeRemover(Provisioning provisioning, TargetType targetType, Targetby targetBy, String target)
    {
        mProvisioning = provisioning;
        mTargetType = targetType;
        mTargetBy = targetBy;
        mTarget = target;
    }

    /**
     * Revokes every grant whose grantee name is null. The revoke call names the target with the
     * target type and lookup that were given to the constructor.
     */
    public void removeUnknownIds()
    {
        Grants grants = mProvisioning.getGrants(mTargetType, mTargetBy, mTarget, false);
        for(ACE ace: grants.getACEs()) {
            if(ace.granteeName() == null) {
                mProvisioning.revokeRight(mTargetType.getCode(), mTargetBy, mTarget, ace.granteeType(), GrantedBy.id, ace.granteeId(), ace
                    .right());
            }
        }
    }
}
