/*
 * Checks an uploaded license or renewal blob before it is accepted. The first line of the blob is
 * a hex RSA signature, and the rest is a JSON payload that must verify against a built-in public
 * key. After the signature passes, the payload's order id is checked against the blacklist, its
 * minimum product version against the running version, and its vendor against the installed
 * package. Validation succeeds by returning normally. Every rejection surfaces as a LicenseError
 * subtype, with any low-level parsing, I/O or crypto exception attached as the cause.
 */
package com.jalretia.license;

import com.jalretia.lib.Error.InvalidLicenseError;
import com.jalretia.lib.Error.InvalidZxVersionForLicenseError;
import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.Error.LicenseNotLongerValidError;
import com.jalretia.lib.Error.LicenseNotValidForJalretia;
import com.jalretia.lib.Error.LicenseNotValidForZimbraSuitePlus;
import com.jalretia.lib.Error.UnableToReadLicenseFileError;
import com.jalretia.lib.Error.UnableToVerifyLicenseError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.JalretiaVersion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org.apache.commons.io.IOUtils;

public class LicenseValidator
{
  /**
   * Modulus of the verification key as hexadecimal text, parsed base 16 in readSignedText; the
   * exponent below is parsed base 10.
   */
  static final String PUBLIC_KEY_MODULUS     = "BD70321F29420506D39CE564E7647897BE36A817EB9A7E8EA4CE820610DDF574B265AA93425682DB9943F47A886E2AF0E31118F903A30CEDE74A139672092F47A6C36F02BD12F21377EAEC30ABFAF855C79D0457F5FDBBD424EC4ACE784A7DAF4597A008B37357FE36B02793E34FC2F85A0618F7A665C41413E6B0589AEA5B7D9EE4B82670CE5B12C5F63A826670293CB87234D306FB776DFF83AAE2E4117C40F237D777A49BC616ADAFDA6E6A3605381BC9D4CD6F5E2801192F751F237FDDB8F505FC9A1F9AFEAC4CAB8564B8CD5AF42846154631587B77E697F1DBBE0732FA56511C0CF245A38962468C0A72BA107A1E327FEA17F359CAD1400238BBD83AE9";
  static final String PUBLIC_KEY_EXPONENT    = "65537";
  /**
   * Order ids whose licenses are refused even when they are correctly signed.
   */
  private final Blacklist    mBlackList;
  /**
   * Decides which vendor value a license must carry.
   */
  private final PackageVendor mPackageVendor;

  public LicenseValidator(Blacklist blackList, PackageVendor packageVendor)
  {
    mBlackList = blackList;
    mPackageVendor = packageVendor;
  }

  /**
   * Consumes the stream in two parts. Bytes up to the first newline form the signature, with
   * carriage returns dropped so both CRLF and LF files work. Everything after that newline is the
   * signed payload. For input "AB12\r\n{...}" the signature hex is "AB12" and the payload is
   * "{...}". A stream that ends before any newline is rejected as a format error. The payload is
   * verified with SHA1withRSA over its ISO-8859-1 bytes and is returned only if the signature
   * matches.
   */
  private String readSignedText(InputStream in) throws IOException, LicenseError, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException
  {
    StringBuilder signatureBuffer = new StringBuilder();
    while(true)
    {
      int ch = in.read();
      if (ch == -1)
      {
        throw new InvalidLicenseError("Format");
      }
      if (ch == '\r')
      {
        continue;
      }
      if (ch == '\n')
      {
        break;
      }
      signatureBuffer.append((char) ch);
    }

    byte[] rawSignature = ZEUtils.hexStringToByteArray(signatureBuffer.toString());
    BigInteger publicKeyModulus = new BigInteger(PUBLIC_KEY_MODULUS, 16);
    BigInteger publicKeyExponent = new BigInteger(PUBLIC_KEY_EXPONENT, 10);
    RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(publicKeyModulus, publicKeyExponent);

    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

    Signature signature = Signature.getInstance("SHA1withRSA");
    signature.initVerify(publicKey);

    // Reads to the end of the stream, so the payload is everything after the signature line.
    StringBuilder jsonBuffer = new StringBuilder();
    byte[] buffer = new byte[1024];
    int len;
    while ((len = in.read(buffer)) != -1)
    {
      jsonBuffer.append(new String(buffer, 0, len));
    }

    byte[] ISO8859_json = jsonBuffer.toString().getBytes("ISO-8859-1");
    signature.update(ISO8859_json);
    boolean isValid = signature.verify(rawSignature);
    if (!isValid)
    {
      throw new InvalidLicenseError("Signature");
    }
    return jsonBuffer.toString();
  }

  /**
   * Both public overloads unwrap their byte array and share the same checks, so a renewal is
   * validated exactly like a full license.
   */
  public void validate(RawLicense rawLicense) throws LicenseError
  {
    validate(rawLicense.data);
  }

  public void validate(RawRenewLicense rawRenewLicense) throws LicenseError
  {
    validate(rawRenewLicense.data);
  }

  private void validate(byte[] array) throws LicenseError
  {
    // An empty array, such as the one from RawRenewLicense's no-argument constructor, is rejected
    // before any parsing.
    if (array.length == 0)
    {
      throw new InvalidLicenseError("Empty license");
    }

    InputStream in = new ByteArrayInputStream(array);
    try
    {
      String jsonStr = readSignedText(in);
      JSONObject json = JSONObject.fromString(jsonStr);

      ZELog.core.debug("json: " + json.toString());

      // A payload without order_id is checked against the blacklist as order 0.
      final long orderId = json.optLong("order_id", 0);
      if(mBlackList.contains(orderId))
      {
        throw new LicenseNotLongerValidError(orderId);
      }

      // The version gate applies only when the payload names a minimum version; licenses without
      // one pass on any running version.
      if(json.has("min_jalretia_version") )
      {
        JalretiaVersion minJalretiaVersion = new JalretiaVersion(json.getString("min_jalretia_version"));
        if(JalretiaVersion.current.lessThan(minJalretiaVersion))
        {
          throw new InvalidZxVersionForLicenseError(JalretiaVersion.current.toString(), minJalretiaVersion.toString());
        }
      }

      // A missing vendor defaults to "jalretia". Lowercasing makes the comparison case-insensitive.
      final String vendor = json.optString("vendor","jalretia").toLowerCase();

      // The license vendor must match the installed package: zimbra builds accept only "zimbra",
      // all others only "jalretia".
      if(mPackageVendor.isZimbraVersion())
      {
        if(!vendor.equals("zimbra"))
        {
          throw  new LicenseNotValidForZimbraSuitePlus();
        }
      }
      else
      {
        if(!vendor.equals("jalretia"))
        {
          throw new LicenseNotValidForJalretia();
        }
      }
    }
    catch (JSONException ex)
    {
      // Malformed JSON is reported the same way as a missing signature line, as a "Format" error.
      LicenseError newEx = new InvalidLicenseError("Format");
      newEx.initCause(ex);
      throw newEx;
    }
    catch (IOException ex)
    {
      LicenseError newEx = new UnableToReadLicenseFileError();
      newEx.initCause(ex);
      throw newEx;
    }
    catch (SignatureException ex)
    {
      LicenseError newEx = new InvalidLicenseError("Signature");
      newEx.initCause(ex);
      throw newEx;
    }
    catch (InvalidKeyException ex)
    {
      // Key and algorithm failures mean the check itself could not run, so they map to
      // UnableToVerifyLicenseError rather than to an invalid-license error.
      LicenseError newEx = new UnableToVerifyLicenseError();
      newEx.initCause(ex);
      throw newEx;
    }
    catch (InvalidKeySpecException ex)
    {
      LicenseError newEx = new UnableToVerifyLicenseError();
      newEx.initCause(ex);
      throw newEx;
    }
    catch (NoSuchAlgorithmException ex)
    {
      LicenseError newEx = new UnableToVerifyLicenseError();
      newEx.initCause(ex);
      throw newEx;
    }
    finally
    {
      // Runs on every path, including after a rejection is thrown.
      IOUtils.closeQuietly(in);
    }
  }
}
