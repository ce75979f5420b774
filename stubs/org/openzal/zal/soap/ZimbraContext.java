// Stand-in for the host mail server's API (org.openzal.zal): the request element and requester of one SOAP call.
package org.openzal.zal.soap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public class ZimbraContext
{
  private final SoapNode mRequest;
  private final String   mNamespace;
  private final String   mAuthenticatedAccountId;
  private final String   mTargetAccountId;
  private final String   mRequesterIp;

  public ZimbraContext(
    @NotNull SoapNode request,
    @NotNull String namespace,
    @Nullable String authenticatedAccountId,
    @Nullable String targetAccountId,
    @NotNull String requesterIp
  )
  {
    mRequest = request;
    mNamespace = namespace;
    mAuthenticatedAccountId = authenticatedAccountId;
    mTargetAccountId = targetAccountId;
    mRequesterIp = requesterIp;
  }

  @NotNull
  public SoapNode getRequest()
  {
    return mRequest;
  }

  @NotNull
  public String getNamespace()
  {
    return mNamespace;
  }

  /**
   * Name of the request element, e.g. "AuthRequest".
   */
  @NotNull
  public String getNodeName()
  {
    return mRequest.getName();
  }

  public String getParameter(String name, String defaultValue)
  {
    return mRequest.getParameter(name, defaultValue);
  }

  /**
   * The attributes of the request element and its attribute children {@code <a n="name">} (an attribute wins);
   * a copy.
   */
  @NotNull
  public Map<String, String> getParameterMap()
  {
    Map<String, String> parameters = mRequest.getAttrChildren();
    parameters.putAll(mRequest.getParameterMap());
    return parameters;
  }

  @Nullable
  public SoapNode getSubNode(String name)
  {
    return mRequest.getSubNode(name);
  }

  /**
   * Id of the account the auth token belongs to, null for an unauthenticated request.
   */
  @Nullable
  public String getAuthenticatedAccontId()
  {
    return mAuthenticatedAccountId;
  }

  /**
   * Id of the account the request acts on.
   */
  @Nullable
  public String getTargetAccountId()
  {
    return mTargetAccountId;
  }

  @NotNull
  public String getRequesterIp()
  {
    return mRequesterIp;
  }
}
