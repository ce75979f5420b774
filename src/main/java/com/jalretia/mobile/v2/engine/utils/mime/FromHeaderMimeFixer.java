/*
 * Rewrites the From header of an outgoing message so that it holds an address the context's
 * account may use. fix reads the first From address, treating an unparsable header as absent, and
 * hands it to setCorrectFromHeader. That method classifies the address with a FromAllowedChecker
 * and applies the matching action, substitutes the account default when no address results, and
 * falls back to a bare account address if validation fails. The result is written back into the
 * message.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

@Singleton
public class FromHeaderMimeFixer implements MimeFixer {

  private final Provisioning mProvisioning;
  private final DefaultForAccountGetter mDefaultForAccountGetter;
  private final FromAllowedChecker.FromAllowedCheckerFactory mFromAllowedCheckerFactory;

  @Inject
  public FromHeaderMimeFixer(Provisioning provisioning,
                             DefaultForAccountGetter defaultForAccountGetter,
                             FromAllowedChecker.FromAllowedCheckerFactory fromAllowedCheckerFactory) {
    mProvisioning = provisioning;
    mDefaultForAccountGetter = defaultForAccountGetter;
    mFromAllowedCheckerFactory = fromAllowedCheckerFactory;
  }

  @Override
  public MimeMessage fix(Context context, MimeMessage mimeMessage) throws MimeFixerException {
    Account account = context.getAccount();

    InternetAddress from = null;
    try {
      Address[] froms = mimeMessage.getFrom();
      // Only the first From address is considered; any further ones are overwritten by setFrom
      // later.
      if (froms != null && froms.length > 0) {
        from = (InternetAddress) froms[0];
      }
    } catch (AddressException ae) {
      // header is invalid. Is handled as not set
    } catch (Exception ex) {
      // Failures other than a malformed address abort the fix instead of being treated as a
      // missing header.
      MimeFixerException exception = new MimeFixerException("From MIME message field not fixed.");
      exception.initCause(ex);
      throw exception;
    }

    setCorrectFromHeader(mimeMessage, account, from);

    return mimeMessage;
  }

  /**
   * Last-resort address with no display name: the preferred From address if set, otherwise the
   * account name.
   */
  private InternetAddress getAddressForAccount(Account account) {
    InternetAddress address = new InternetAddress();
    String prefAddress = account.getPrefFromAddress();
    if (prefAddress != null) {
      address.setAddress(prefAddress);
    } else {
      address.setAddress(account.getName());
    }

    return address;
  }

  private void setCorrectFromHeader(MimeMessage mimeMessage,Account account,@Nullable InternetAddress from)
          throws MimeFixerException {
    String name = account.getName();
    if(from != null) {
      FromAllowedChecker fromAllowedChecker = mFromAllowedCheckerFactory.create(account, from);
      int check = fromAllowedChecker.check();

      // FALLBACK always replaces the From. For allowed cases the action runs only when there is no
      // display name, so "Bob <b@x>" is kept as written while a bare "b@x" may gain an identity's
      // name.
      if (check == FromAllowedChecker.FALLBACK) {
        from = fromAllowedChecker.getAction(check).exec(from,account);
      } else {
        if(from.getPersonal() == null || from.getPersonal().equals("")) {
          from = fromAllowedChecker.getAction(check).exec(from, account);
        }
      }
    }

    //if from is null apply GetDefaultForAccount
    if (from == null) {
      ZELog.mobile.info("from is null, default for " + name + " is used");
      // Covers a missing or unparsable From header, and an action that returned null.
      from = mDefaultForAccountGetter.getDefaultForAccount(account);
    }

    // Guards against a default or identity address that itself fails validation.
    if (!isValidForm(from)) {
      ZELog.mobile.warn("from validate fails, default for " + name + " is used");
      from = getAddressForAccount(account);
    }

    try {
      mimeMessage.setFrom(from);
    } catch (Exception e) {
      MimeFixerException ex = new MimeFixerException("Can't set the correct from header.");
      ex.initCause(e);
      throw ex;
    }
  }

  /**
   * Null counts as invalid; otherwise InternetAddress.validate decides.
   */
  private boolean isValidForm(InternetAddress from) {
    boolean ret = false;
    if(from != null) {
      try {
        from.validate();
        ret = true;
      } catch (AddressException e) {

      }
    }
    return ret;
  }
}
