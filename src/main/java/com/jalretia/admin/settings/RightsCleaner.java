/*
 * Revokes every grant whose right ZxUserACEs.isUserRight rejects, leaving only user rights, on
 * each account, each domain and the global grant list. cleanAll runs these passes in the order
 * accounts, domains, global. Each revoke passes the ACE's own grantee type, grantee id, right and
 * modifier, so it targets that exact grant. A null or empty grant list means nothing is done for
 * that target.
 */
package com.jalretia.admin.settings;

import com.google.inject.Inject;
import com.jalretia.admin.ZxUserACEs;

import java.util.Set;

import org.openzal.zal.ACE;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.Grants;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.Targetby;
import org.openzal.zal.provisioning.TargetType;

public class RightsCleaner
{
  private Provisioning mProvisioning;

  @Inject
  public RightsCleaner(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }


  /**
   * Visits each domain in turn and reads the grants held on that domain, looked up by its id.
   */
  public void cleanAllDomainRights()
  {
    mProvisioning.visitAllDomains(new SimpleVisitor<Domain>()
    {
      @Override
      public void visit(Domain domain)
      {
        Grants specificGrantsOnDomain = mProvisioning.getGrants(TargetType.domain, Targetby.id, domain.getId(), false);
        if (specificGrantsOnDomain == null) return;
        Set<ACE> acEs = specificGrantsOnDomain.getACEs();
        if (acEs.isEmpty()) return;
        for (ACE ace : specificGrantsOnDomain.getACEs())
        {
          // Only rights that isUserRight rejects are revoked, so user rights stay in place.
          if (!ZxUserACEs.isUserRight(ace.right()))
          {
            // The target is given by its type code and id, and the grantee by id, together with
            // the ACE's modifier.
            mProvisioning.revokeRight(
                TargetType.domain.getCode(),
                Targetby.id,
                domain.getId(),
                ace.granteeType(),
                GrantedBy.id,
                ace.granteeId(),
                ace.right(),
                ace.modifier()
            );
          }
        }
      }
    }
    );
  }


  /**
   * Same procedure as the domain pass, applied to each account's grants.
   */
  public void cleanAllAccountRights()
  {
    mProvisioning.visitAllAccounts(new SimpleVisitor<Account>()
                                   {
                                     @Override
                                     public void visit(Account account)
                                     {
                                       Grants specificGrantsOnAccount = mProvisioning.getGrants(
                                           TargetType.account,
                                           Targetby.id,
                                           account.getId(),
                                           false
                                       );

                                       if (specificGrantsOnAccount == null) return;

                                       Set<ACE> acEs = specificGrantsOnAccount.getACEs();
                                       if (acEs.isEmpty()) return;

                                       for (ACE ace : specificGrantsOnAccount.getACEs())
                                       {
                                         if (!ZxUserACEs.isUserRight(ace.right()))
                                         {
                                           mProvisioning.revokeRight(
                                               TargetType.account.getCode(),
                                               Targetby.id,
                                               account.getId(),
                                               ace.granteeType(),
                                               GrantedBy.id,
                                               ace.granteeId(),
                                               ace.right(),
                                               ace.modifier()
                                           );
                                         }
                                       }
                                     }
                                   }
    );
  }


  /**
   * Global grants have no target id, so the type code with null target fields selects them.
   */
  public void cleanAllGlobalRights()
  {
    Grants specificGrantsOnGlobal = mProvisioning.getGrants(TargetType.global, null, null, false);
    if (specificGrantsOnGlobal == null) return;
    Set<ACE> acEs = specificGrantsOnGlobal.getACEs();
    if (acEs.isEmpty()) return;

    for (ACE ace : specificGrantsOnGlobal.getACEs())
    {
      if (!ZxUserACEs.isUserRight(ace.right()))
      {
        mProvisioning.revokeRight(
            TargetType.global.getCode(),
            null,
            null,
            ace.granteeType(),
            GrantedBy.id,
            ace.granteeId(),
            ace.right(),
            ace.modifier()
        );
      }

    }
  }


  /**
   * Runs all three passes in turn; each pass reads grants on its own kind of target.
   */
  public void cleanAll()
  {
    cleanAllAccountRights();
    cleanAllDomainRights();
    cleanAllGlobalRights();
  }
}
