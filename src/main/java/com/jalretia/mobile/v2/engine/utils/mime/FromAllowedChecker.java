/*
 * Decides whether a message's From address may be used by the sending account, and maps that
 * decision to an Action that produces the From to actually send. check() runs an ordered chain of
 * tests and returns the constant of the first one that passes, or FALLBACK. The chain covers the
 * account's own name and its domain-alias forms, then its aliases, then four sendAs tests on
 * another account and four sendAsDistList tests on a distribution list, then allow-any-from and
 * the allow-from list. getAction then looks up the Action for that constant in actionMap; the
 * Actions draw on the account's identities or on DefaultForAccountGetter. One checker is built per
 * account/From pair through the assisted-inject factory, and several tests cast the Provisioning
 * to ProvisioningImp.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.log.ZELog;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.ACE;
import org.openzal.zal.Account;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.Grants;
import org.openzal.zal.Identity;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Targetby;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class FromAllowedChecker {

  /**
   * Codes returned by check() and used as keys of actionMap; when several tests would pass, the
   * order of the tests in check() decides which code wins, not the numeric value.
   */
  static final int FALLBACK = 0;
  static final int ACCOUNT_MATCH = 1;
  static final int ALIAS_X_DOMAIN_ALIAS_MATCH = 2;
  static final int SEND_AS = 3;
  static final int SEND_AS_X_DOMAIN_ALIAS = 4;
  static final int SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER = 5;
  static final int SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS = 6;
  static final int SEND_AS_DIST_LIST = 7;
  static final int SEND_AS_DIST_LIST_X_DOMAIN_ALIAS = 8;
  static final int SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER = 9;
  static final int SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS = 10;
  static final int ALLOW_ANY_FROM_ADDRESS = 11;
  static final int ALLOWFROMADDRESS = 12;

  private Provisioning mProvisioning;
  private Account mAccount;
  private InternetAddress mFrom;

  private DefaultForAccountGetter mDefaultForAccountGetter;

  /**
   * Produces the From to send for one allowed case; implementations return a modified clone, a
   * default address, or the given from itself.
   */
  interface Action {
    InternetAddress exec(InternetAddress from, Account account);
  }

  /**
   * take the identity matching the From address, if any
   */
  class GetIdentityAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {
      // The From address itself is the identity key: on a match both address and display name come
      // from the identity, otherwise an unchanged copy of from is returned.
      return getIdentity(from.getAddress(), from, account, false);
    }
  }

  /**
   * If From is an alias take its identity, else only the friendlyName of the identity
   * of the same alias on the main domain
   */
  class GetIdentityOfAliasAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {
      // A direct alias is looked up as is; otherwise the From is a domain-alias form, so it is
      // rewritten to the main domain (bob@alt -> bob@main, where alt's alias target is main) and
      // only the display name is taken, keeping the alt-domain address; if getMainAliasAddress
      // yields null no identity matches and a copy of from is returned.
      if (isAnAliasOf(from, account)) {
        return getIdentity(from.getAddress(), from, account, false);
      } else {
        String mainAlias = getMainAliasAddress(from.getAddress());
        return getIdentity(mainAlias, from, account, true);
      }
    }
  }

  class GetIdentityWithGetDefaultForAccountAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {
      // fromAccount is the delegating account, non-null whenever check() returned SEND_AS; its
      // default is used only when none of the sender's identities has this address.
      Account fromAccount = mProvisioning.getAccountByName(from.getAddress());
      return getIdentity(
          from.getAddress(),
          from,
          account,
          false,
          mDefaultForAccountGetter.getDefaultForAccount(fromAccount)
      );
    }
  }

  /**
   * take the friendlyName from Identity and the mail address of the From
   */
  class GetIdentityOnlyPersonalAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {
      // Used for domain-alias forms of a delegated address, so the From address is kept and only
      // the identity's display name is copied in.
      return getIdentity(from.getAddress(), from, account, true);
    }
  }

  /**
   * If From is an account return the "get default for Account" else doesn't change From address
   */
  class AllowAnyFromAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {
      // Accounts are normalised to their default From; addresses not belonging to any account pass
      // through untouched.
      Account fromAccount = mProvisioning.getAccountByName(from.getAddress());
      if (fromAccount != null) {
        return mDefaultForAccountGetter.getDefaultForAccount(fromAccount);
      } else {
        return from;
      }
    }
  }

  /**
   * If From is an account return the identity if exists else the "get default for Account"
   * else doesn't change From address
   */
  class AllowFromAddressAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {
      // Same as AllowAnyFromAction, except that a matching identity of the sending account takes
      // precedence over the other account's default.
      Account fromAccount = mProvisioning.getAccountByName(from.getAddress());
      if (fromAccount != null) {
        return getIdentity(
            from.getAddress(),
            from,
            account,
            false,
            mDefaultForAccountGetter.getDefaultForAccount(fromAccount)
        );
      } else {
        return from;
      }
    }
  }

  /**
   * Ignores the given From entirely and uses the sending account's own default.
   */
  class FallbackAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {
      return mDefaultForAccountGetter.getDefaultForAccount(account);
    }
  }

  /**
   * Holds an entry for every constant above, so getAction never returns null for a value produced
   * by check(); any other int yields null.
   */
  private Map<Integer, Action> actionMap = new HashMap<Integer, Action>()
  {{
      put(ACCOUNT_MATCH, new GetIdentityAction());
      put(ALIAS_X_DOMAIN_ALIAS_MATCH, new GetIdentityOfAliasAction());
      put(SEND_AS, new GetIdentityWithGetDefaultForAccountAction());
      put(SEND_AS_X_DOMAIN_ALIAS, new GetIdentityOnlyPersonalAction());
      put(SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER, new GetIdentityAction());
      put(SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS, new GetIdentityAction());
      put(SEND_AS_DIST_LIST, new GetIdentityAction());
      put(SEND_AS_DIST_LIST_X_DOMAIN_ALIAS, new GetIdentityOnlyPersonalAction());
      put(SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER, new GetIdentityAction());
      put(SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS, new GetIdentityAction());
      put(ALLOW_ANY_FROM_ADDRESS, new AllowAnyFromAction());
      put(ALLOWFROMADDRESS, new AllowFromAddressAction());

      put(FALLBACK, new FallbackAction());
    }};

  public interface FromAllowedCheckerFactory {
    /**
     *
     * @param account the account for which check if from is allowed
     * @param from the from MIME header
     */
    FromAllowedChecker create(@Assisted Account account, @Assisted @NotNull InternetAddress from);
  }
  @Inject
  public FromAllowedChecker(Provisioning provisioning,
                            @Assisted Account account,
                            @Assisted @NotNull InternetAddress from,
                            DefaultForAccountGetter defaultForAccountGetter) {
    mDefaultForAccountGetter = defaultForAccountGetter;
    mProvisioning = provisioning;
    mAccount = account;
    mFrom = from;
  }

  /**
   * Plain map lookup; callers pass the value returned by check().
   */
  public Action getAction(int allowed_case) {
    return actionMap.get(allowed_case);
  }

  /**
   * Tests run in a fixed order and the first match returns; membership tests are exact contains
   * calls on the returned collections, so the From must appear there in the same form.
   */
  public int check() {
    String name = mAccount.getName();
    String address = mFrom.getAddress();

    // The distribution list is looked up only when no account has this name, so fromAccount and
    // distributionList are never both non-null and at most one group of the delegated branches can
    // apply.
    Account fromAccount = mProvisioning.getAccountByName(mFrom.getAddress());
    DistributionList distributionList = null;
    if (fromAccount == null) {
      distributionList= mProvisioning.getDistributionListByName(address);
    }

    // Checked before the alias branch, so the account's own name and its domain-alias forms are
    // reported as ACCOUNT_MATCH even though the broader address set below would also contain them.
    if (((ProvisioningImp) mProvisioning).getWithDomainAliasesExpansion(mAccount.getName()).contains(mFrom.getAddress())) {
      ZELog.mobile.info("FormHeaderMimeFixer: " + mFrom.getAddress() + " is allowed as match Account " + name);

      return ACCOUNT_MATCH;
    } else if (mAccount.getAllAddressesIncludeDomainAliases(mProvisioning).contains(mFrom.getAddress())) {
      ZELog.mobile.info("FormHeaderMimeFixer: " + mFrom.getAddress()
          + " is allowed as match alias or alias/domainalias of Account "
          + mAccount.getName()
      );
      return ALIAS_X_DOMAIN_ALIAS_MATCH;
    }
    else if (fromAccount != null
             && hasSendAsRight(fromAccount, mAccount)
             && fromAccount.getName().equals(mFrom.getAddress())) {
      // Each delegated branch calls hasSendAsRight afresh, so grants are queried again for every
      // branch that gets this far; the name equality singles out the target's canonical address.
      ZELog.mobile.info("FormHeaderMimeFixer: "
                        + address
                        + " is allowed as "+ name
                        +" has sendAs right on target Account "
                        + fromAccount.getName()
      );
      return SEND_AS;
    }
    else if (fromAccount != null
             && hasSendAsRight(fromAccount, mAccount)
             && ((ProvisioningImp) mProvisioning)
                .getWithDomainAliasesExpansion(fromAccount.getName()).contains(mFrom.getAddress())) {
      // The From is a domain-alias form of the target account's name rather than the name itself.
      ZELog.mobile.info("FormHeaderMimeFixer: "
                        + address
                        + " is allowed as "
                        + name
                        + " has sendAs right on target Account "
                        + fromAccount.getName()
                        + "(domain is a domain alias)"
      );
      return SEND_AS_X_DOMAIN_ALIAS;
    }
    else if (fromAccount != null
             && hasSendAsRight(fromAccount, mAccount)
             && fromAccount.getAliases().contains(mFrom.getAddress())
             && isInZimbraPrefAllowAddressForDelegatedSender(mFrom.getAddress(), fromAccount)) {
      // An alias of the target needs, besides the sendAs right, to be listed in the target's
      // zimbraPrefAllowAddressForDelegatedSender attribute.
      ZELog.mobile.info("FormHeaderMimeFixer: " + address
          + " is allowed as is an alias of account "
          + fromAccount.getName()
          + " on which "
          + name
          + " has sendAs right and is in ZimbraPrefAllowAddressForDelegatedSender attribute"
      );
      return SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER;
    }
    else if (fromAccount != null
             && hasSendAsRight(fromAccount, mAccount)
             && isDomainAliasOfAnAccountAlias(mFrom.getAddress(), fromAccount).first()
             && isInZimbraPrefAllowAddressForDelegatedSender(
                isDomainAliasOfAnAccountAlias(mFrom.getAddress(), fromAccount).second(),
                fromAccount)
    ) {
      // The pair's second value is the account alias whose expansion matched, and it is that
      // alias, not the From, that must be in the delegated-sender list; e.g. From bob@alt matching
      // alias bob@main requires bob@main in the list.
      ZELog.mobile.info("FormHeaderMimeFixer: " + address
          + " is allowed as is a domain alias of an alias of account "
          + fromAccount.getName()
          + " on which "
          + name
          + " has sendAs right and is in ZimbraPrefAllowAddressForDelegatedSender attribute (domain is a domain alias)"
      );
      return SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS;
    }
    else if (distributionList != null
             && hasSendAsDistListRight(distributionList, mAccount)
             && distributionList.getName().equals(mFrom.getAddress())) {
      // Mirrors the SEND_AS branch for distribution lists, using the sendAsDistList right instead
      // of sendAs.
      ZELog.mobile.info("FormHeaderMimeFixer: "
                        + address
                        +" is allowed as "
                        +name
                        +" has sendAsDistList right on target distributionList "
                        +distributionList.getName());
      return SEND_AS_DIST_LIST;
    }
    else if (distributionList != null && hasSendAsDistListRight(distributionList, mAccount)
             && ((ProvisioningImp) mProvisioning).getWithDomainAliasesExpansion(
                                          distributionList.getName())
                                                    .contains(mFrom.getAddress())) {
      // Domain-alias form of the distribution list's name.
      ZELog.mobile.info("FormHeaderMimeFixer: "
                        + address
                        + " is allowed as "
                        + name
                        + " has sendAsDistList right on target distributionList "
                        + distributionList.getName()
                        + "(domain is a domain alias)"
      );
      return SEND_AS_DIST_LIST_X_DOMAIN_ALIAS;
    }
    else if (distributionList != null && hasSendAsDistListRight(distributionList, mAccount)
             && distributionList.getAliases().contains(mFrom.getAddress())
             && isInZimbraPrefAllowAddressForDelegatedSender(mFrom.getAddress(), distributionList)
    ) {
      // Alias of the list, which must also appear in the list's own
      // zimbraPrefAllowAddressForDelegatedSender attribute.
      ZELog.mobile.info("FormHeaderMimeFixer: "
                        + address
                        + " is allowed as is an alias of distributionList "
                        + distributionList.getName()
                        + " on which "
                        + name
                        + " has sendAsDistList right and"
                        + " is in ZimbraPrefAllowAddressForDelegatedSender attribute"
      );
      return SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER;
    }
    else if (distributionList != null
             && hasSendAsDistListRight(distributionList, mAccount)
             && isDomainAliasOfADistListAlias(mFrom.getAddress(), distributionList).first()
             && isInZimbraPrefAllowAddressForDelegatedSender(
                isDomainAliasOfADistListAlias(mFrom.getAddress(), distributionList).second(),
                distributionList)
    ) {
      // As with accounts, the matched list alias is what gets checked against the delegated-sender
      // attribute.
      ZELog.mobile.info("FormHeaderMimeFixer: "
                        + address
                        + " is allowed as is a domain alias of an alias of distributionList "
                        + distributionList.getName()
                        + " on which "
                        + name
                        + " has sendAsDistList right and is in ZimbraPrefAllowAddressForDelegatedSender"
                        + " attribute (domain is a domain alias)"
      );
      return SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS;
    }
    else if (mAccount.isAllowAnyFromAddress() && isValidFrom(mFrom)) {
      // Allow-any-from still needs the From to pass InternetAddress.validate; an invalid From
      // falls through to the allow-from list and then FALLBACK.
      ZELog.mobile.info("FormHeaderMimeFixer: "
                        + address
                        + " is allowed as "
                        + name
                        + " Allow Any From Address");
      return ALLOW_ANY_FROM_ADDRESS;
    }
    else if (mAccount.getAllowFromAddress().contains(mFrom.getAddress())) {
      // Explicit per-account list of extra From addresses, matched exactly.
      ZELog.mobile.info("FormHeaderMimeFixer: "
                        + address
                        + " is allowed as "
                        + name
                        + " Allow From Address "
                        + address);
      return ALLOWFROMADDRESS;
    }

    // No rule applied; the FallbackAction replaces the From with the account default.
    return FALLBACK;
  }

  /**
   * Looks only at the mail-alias attribute, so the account name counts only if it is listed there
   * too.
   */
  private boolean isAnAliasOf(InternetAddress from, Account account) {
    if (account.getMailAlias().contains(from.getAddress())) {
      return true;
    }
    return false;
  }

  /**
   * Grants on the target account are sorted by grantee type with strict precedence: sendAs ACEs
   * naming this user decide first; only if none exist are group ACEs considered; only if none of
   * those exist are domain ACEs considered. A failing query or null grants yields false.
   */
  private boolean hasSendAsRight(@NotNull final Account target, @NotNull final Account grantee) {
    Grants grants;

    try {
      grants = mProvisioning.getGrants("account", Targetby.id, target.getId(), null, null, null, true);
    } catch (ZimbraException e) {
      ZELog.mobile.err("fails getGrants on target " + target.getName() + " for grantee " + grantee.getName());
      return false;
    }

    if (grants != null) {
      final Set<ACE> acEs = grants.getACEs();
      // Guava Sets.filter returns a view, so the predicate runs again each time the set is read.
      final Set<ACE> usrGranteeTypeAces = Sets.filter(acEs, new Predicate<ACE>() {
        @Override public boolean apply(@Nullable ACE ace) {
          return ace.granteeType().equals("usr")
                 && ace.right().equals(RightConstants.RT_sendAs)
                 && ace.granteeName().equals(grantee.getName());
        }
      });
      // Only the first ACE in the filtered set's iteration order is inspected; a missing modifier
      // or a '+' modifier grants the right, any other modifier denies it.
      if(!usrGranteeTypeAces.isEmpty()) {
        Iterator<ACE> iterator = usrGranteeTypeAces.iterator();
        if(iterator.hasNext()) {
          ACE next = iterator.next();
          if (next.modifier() == null) {
            return true;
          }
          char modifier = (char)next.modifier().getModifier();
          return (Character.toString(modifier).matches("\\+")) ? true : false;
        }
      } else {
        // A group ACE applies when the named distribution list exists and the grantee is among its
        // full member set; the list is fetched twice per ACE.
        final Set<ACE> grpGranteeTypeAces = Sets.filter(acEs, new Predicate<ACE>() {
          @Override public boolean apply(@Nullable ACE ace) {
            return ace.granteeType().equals("grp")
                   && ace.right().equals(RightConstants.RT_sendAs)
                   && mProvisioning.getDistributionListByName(ace.granteeName()) != null
                   && mProvisioning.getDistributionListByName(ace.granteeName()).getAllMembersSet().contains(grantee.getName());
          }
        });
        // All applicable group ACEs must grant: the loop stops at the first one whose modifier is
        // neither absent nor '+', and returns false.
        if(!grpGranteeTypeAces.isEmpty()) {
          boolean sendAsRight = true;
          Iterator<ACE> iterator = grpGranteeTypeAces.iterator();
          while(iterator.hasNext() && sendAsRight == true) {
            ACE next = iterator.next();
            if (next.modifier() == null) {
              sendAsRight = true;
              continue;
            }
            char modifier = (char)next.modifier().getModifier();
            sendAsRight = (Character.toString(modifier).matches("\\+")) ? true : false;
          }
          return sendAsRight;
        } else {
          // Domain grants match on the grantee's domain name; as for users, only the first such
          // ACE decides.
          final Set<ACE> domGranteeTypeAces = Sets.filter(acEs, new Predicate<ACE>() {
            @Override public boolean apply(@Nullable ACE ace) {
              return ace.granteeType().equals("dom")
                     && ace.right().equals(RightConstants.RT_sendAs)
                     && ace.granteeName().equals(grantee.getDomainName());
            }
          });
          if(!domGranteeTypeAces.isEmpty()) {
            Iterator<ACE> iterator = domGranteeTypeAces.iterator();
            if(iterator.hasNext()) {
              ACE next = iterator.next();
              if (next.modifier() == null) {
                return true;
              }
              char modifier = (char)next.modifier().getModifier();
              return (Character.toString(modifier).matches("\\+")) ? true : false;
            }
          }
        }
      }
    }
    // Also reached when grants is null or no sendAs ACE of any type applies.
    return false;
  }

  /**
   * Overload without a default, so a failed lookup returns an unchanged copy of from.
   */
  private InternetAddress getIdentity(String lookingForThat,
                                      InternetAddress from,
                                      Account account,
                                      boolean onlyPersonal) {
    return getIdentity(lookingForThat, from, account, onlyPersonal, null);
  }

  /**
   * Works on a clone so the caller's address is not altered. The first identity whose
   * zimbraPrefFromAddress equals lookingForThat and which also has zimbraPrefFromDisplay supplies
   * the display name, and the address too unless onlyPersonal is set. An encoding failure skips
   * that identity and the search continues with the next one.
   */
  private static InternetAddress getIdentity(String lookingForThat,
                                      InternetAddress from,
                                      Account account,
                                      boolean onlyPersonal,
                                      InternetAddress defaultFrom
  ) {
    boolean found = false;
    InternetAddress address = (InternetAddress) from.clone();

    for (Identity identity : account.getAllIdentities()) {
      Map<String, Object> identityAttrs = identity.getAttrs(false);
      if (identityAttrs.containsKey(ProvisioningImp.A_zimbraPrefFromAddress) &&
          identityAttrs.get(ProvisioningImp.A_zimbraPrefFromAddress).equals(lookingForThat) &&
          identityAttrs.containsKey(ProvisioningImp.A_zimbraPrefFromDisplay)) {
        //replace address
        try {
          address.setPersonal(identity.getFriendlyEmailAddress().getPersonal());
          if(!onlyPersonal) {
             address.setAddress(identity.getFriendlyEmailAddress().getAddress());
          }
          found = true;
        } catch (UnsupportedEncodingException ex) {
          ZELog.mobile.warn(Utils.exceptionToString(ex));
          continue;

        }
        break;
      }
    }

    // defaultFrom replaces the whole address, but only when no identity matched; a null default
    // keeps the copy of from.
    if (!found && defaultFrom != null) {
      address = defaultFrom;
    }

    return address;
  }

  /**
   * Reads the multi-valued attribute from either an account or a distribution list and tests exact
   * membership.
   */
  private boolean isInZimbraPrefAllowAddressForDelegatedSender(String address, final org.openzal.zal.Entry entry) {
    Collection<String> zimbraPrefAllowAddressForDelegatedSender = entry.getMultiAttrSet("zimbraPrefAllowAddressForDelegatedSender");
    return zimbraPrefAllowAddressForDelegatedSender.contains(address);
  }

  private ZxPair<Boolean, String> isDomainAliasOfAnAccountAlias(String lookingFor, Account inThat) {
    Collection<String> aliases = inThat.getAliases();
    return isDomainAliasOfAnAlias(aliases, lookingFor);
  }

  /**
   * Returns (true, alias) for the first alias whose domain-alias expansion contains lookingFor,
   * else (false, null), which is also the result for an empty alias list.
   */
  private ZxPair<Boolean, String> isDomainAliasOfAnAlias(Collection<String> aliases, String lookingFor) {

    for(String alias : aliases) {
      final Collection<String> aliasesExpansion = ((ProvisioningImp)mProvisioning).getWithDomainAliasesExpansion(alias);
      for (String exp : aliasesExpansion)
      {
        if (exp.equals(lookingFor))
        {
          return new ZxPair<>(true, alias);
        }
      }
    }
    return new ZxPair<>(false, null);
  }

  /**
   * The grant query is already narrowed to user grants for this grantee id. The first
   * sendAsDistList ACE returned decides: a missing or '+' modifier grants the right, any other
   * modifier denies it.
   */
  private boolean hasSendAsDistListRight(@NotNull final DistributionList target, @NotNull final Account grantee) {
    Grants grants = mProvisioning.getGrants("dl", Targetby.id, target.getId(), "usr", GrantedBy.id, grantee.getId(), true);
    for (ACE ace : grants.getACEs()) {
      if (ace.right().equals(RightConstants.RT_sendAsDistList)) {
        if (ace.modifier() != null && (char) ace.modifier().getModifier() != '+') {
          return false;
        }
        ZELog.mobile.debug(grantee.getName()
                           + " has right "
                           + ace.right()
                           + " on "
                           + ace.targetName()
                           + " VIA "
                           + ace.granteeType()
                           + " "
                           + ace.granteeName());
        return true;
      }
    }
    // Reached when the grants contain no sendAsDistList ACE at all.
    ZELog.mobile.debug(grantee.getName()
                       + " hasn't right "
                       + RightConstants.RT_sendAsDistList
                       + " on "
                       + target.getName());
    return false;
  }

  private ZxPair<Boolean, String> isDomainAliasOfADistListAlias(String lookingFor, DistributionList inThat) {
    Collection<String> aliases = inThat.getAliases();
    return isDomainAliasOfAnAlias(aliases, lookingFor);
  }

  /**
   * Turns the AddressException from validate into a boolean.
   */
  private boolean isValidFrom(InternetAddress fromAddress) {
    try {
      fromAddress.validate();
      return true;
    } catch (AddressException e) {
      return false;
    }
  }

  /**
   * Requires exactly one non-trailing '@' (split drops trailing empty parts, so "bob@" gives one
   * part) and a known domain, otherwise returns null; e.g. bob@alt, where alt's alias target is
   * main, gives bob@main.
   */
  private String getMainAliasAddress(String address) {
    String result = null;
    String[] parts = address.split("@");
    if (parts.length == 2) {
      String aliasName = parts[0];
      String domainName = parts[1];
      Domain domain = mProvisioning.getDomainByName(domainName);
      if (domain != null) {
        String domainAliasTargetId = domain.getDomainAliasTargetId();
        Domain mainDomain = mProvisioning.assertDomainById(domainAliasTargetId);
        result = aliasName + "@" + mainDomain.getName();
      }
    }
    return result;
  }

}
