/*
 * Adds RSA signature checking to JarAccessor for a package that carries a SIGNATURE entry.
 * validate runs the inherited digest check first and then the signature check. The signature check
 * verifies the stored signature over the digest bytes, using a public key bundled as a classpath
 * resource. A failed verification throws RuntimeException; a missing algorithm or a malformed key
 * surfaces as one of the declared security exceptions.
 */
package com.jalretia.utils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.openzal.zal.lib.JarAccessor;

public class SignedJarAccessor extends JarAccessor
{
  private static final String SIGNATURE  = "SIGNATURE";
  private static final String PUBLIC_KEY = "/certs/key.pub.der";

  public SignedJarAccessor(final String packagePath)
  {
    super(packagePath);
  }

  public SignedJarAccessor(final File packagePath)
  {
    super(packagePath);
  }

  public void validateSignature()
      throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException
  {
    // The SIGNATURE entry and the digest are both held as text and converted to raw bytes with
    // JarUtils.decodeHexStringToByteArray before verification; new String uses the platform
    // default charset.
    byte[] signature = JarUtils.decodeHexStringToByteArray(new String(getSignature()));
    byte[] digest    = JarUtils.decodeHexStringToByteArray(new String(getDigest()));

    byte[] buffer = new byte[10240];
    // The path begins with '/', so the key resource is resolved from the classpath root, not
    // relative to this class's package.
    final byte[] publicKeyContent = JarUtils.inputStreamToByteArray(
        getClass().getResourceAsStream(PUBLIC_KEY),
        buffer);

    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    // The key bytes must be a DER-encoded X.509 SubjectPublicKeyInfo structure for an RSA key.
    KeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyContent);
    PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

    Signature sha256 = Signature.getInstance("SHA256withRSA");
    sha256.initVerify(publicKey);
    // The digest bytes themselves are the signed message, and SHA256withRSA hashes them again with
    // SHA-256 before checking the signature.
    sha256.update(digest);

    boolean isVerified = sha256.verify(signature);

    if (!isVerified)
    {
      throw new RuntimeException("Invalid signature");
    }
  }

  public byte[] getSignature()
      throws IOException
  {
    return getContent(SIGNATURE);
  }

  public void validate(final boolean force)
      throws InvalidKeySpecException, SignatureException, NoSuchAlgorithmException, InvalidKeyException, IOException
  {
    // force is passed only to validateDigest; the signature check runs afterwards whenever
    // validateDigest returns normally.
    validateDigest(force);
    validateSignature();
  }
}
