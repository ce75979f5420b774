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
     * Revokes every grant whose grantee name is null. The revoke call always names the target as
     * an account by id, whatever target type and lookup were given to the constructor.
     */
    public void removeUnknownIds()
    {
        Grants grants = mProvisioning.getGrants(mTargetType, mTargetBy, mTarget, false);
        for(ACE ace: grants.getACEs()) {
            if(ace.granteeName() == null) {
                mProvisioning.revokeRight(TargetType.account.getCode(), Targetby.id, mTarget, ace.granteeType(), GrantedBy.id, ace.granteeId(), ace
                    .right());
            }
        }
    }
}
