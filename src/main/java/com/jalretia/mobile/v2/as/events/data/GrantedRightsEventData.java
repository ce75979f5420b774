/*
 * Holds a set of granted permissions along with the owner, the template id, name and description,
 * and an optional UTC expiry. Code can build it in two ways. The two short constructors delegate
 * to the Optional-taking one, which clears all ten permission flags, and the caller then turns
 * individual rights on through the setters. Jackson instead uses the @JsonCreator constructor,
 * which sets every flag at once from JSON. The canX accessors carry @JsonProperty so that the
 * serialized names match the creator's parameters.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

public class GrantedRightsEventData
{
  private final Optional<Long> mUtcExpireDate;
  private final String mOwner;

  /**
   * Each flag starts false, so a right stays denied until a setter or the JSON creator grants it.
   */
  private boolean mCanEdit                      = false;
  private boolean mCanExport                    = false;
  private boolean mCanExtract                   = false;
  private boolean mCanForward                   = false;
  private boolean mCanModifyRecipients          = false;
  private boolean mIsOwner                      = false;
  private boolean mCanPrint                     = false;
  private boolean mCanAccessProgrammatically    = false;
  private boolean mCanReplyAll                  = false;
  private boolean mCanReply                     = false;
  private final String mTemplateDescription;
  private final String mTemplateId;
  private final String mTemplateName;


  public GrantedRightsEventData(
    String owner,
    String templateId,
    String templateName,
    String templateDescription )
  {
    // No expiry is given, so a no-argument Optional is passed for the expiry instead of a date.
    this(
      new Optional<Long>(),
      owner,
      templateId,
      templateName,
      templateDescription );
  }


  public GrantedRightsEventData(
    long utcExpireDate,
    String owner,
    String templateId,
    String templateName,
    String templateDescription )
  {
    // Boxes and wraps the primitive long, so callers with a known expiry do not have to build the
    // Optional themselves.
    this(
      new Optional<>( utcExpireDate ),
      owner,
      templateId,
      templateName,
      templateDescription );
  }


  public GrantedRightsEventData(
    Optional<Long> utcExpireDate,
    String owner,
    String templateId,
    String templateName,
    String templateDescription )
  {
    // Flags are reset to false here as well as in their initializers, so an object from this path
    // starts with no rights. The setters then grant rights one at a time after construction.
    mOwner = owner;
    mCanEdit = false;
    mCanExport = false;
    mCanExtract = false;
    mCanForward = false;
    mCanModifyRecipients = false;
    mIsOwner = false;
    mCanPrint = false;
    mCanAccessProgrammatically = false;
    mCanReplyAll = false;
    mCanReply = false;
    mTemplateId = templateId;
    mTemplateName = templateName;
    mTemplateDescription = templateDescription;
    mUtcExpireDate = utcExpireDate;
  }

  public void setCanEdit( boolean canEdit )
  {
    mCanEdit = canEdit;
  }


  public void setCanExport( boolean canExport )
  {
    mCanExport = canExport;
  }


  public void setCanExtract( boolean canExtract )
  {
    mCanExtract = canExtract;
  }


  public void setCanForward( boolean canForward )
  {
    mCanForward = canForward;
  }


  public void setCanModifyRecipients( boolean canModifyRecipients )
  {
    mCanModifyRecipients = canModifyRecipients;
  }


  public void setIsOwner( boolean isOwner )
  {
    mIsOwner = isOwner;
  }


  public void setCanPrint( boolean canPrint )
  {
    mCanPrint = canPrint;
  }


  public void setCanAccessProgrammatically( boolean canAccessProgrammatically )
  {
    mCanAccessProgrammatically = canAccessProgrammatically;
  }


  public void setCanReplyAll( boolean canReplyAll )
  {
    mCanReplyAll = canReplyAll;
  }


  public void setCanReply( boolean canReply )
  {
    mCanReply = canReply;
  }


  public Optional<Long> getUtcExpireDate()
  {
    return mUtcExpireDate;
  }


  public String getOwner()
  {
    return mOwner;
  }


  /**
   * canEdit has no get or is prefix, so Jackson would not detect it as a property. The annotation
   * exposes it under the same name the creator reads, and the same applies to every canX accessor
   * below.
   */
  @JsonProperty( "canEdit" )
  public boolean canEdit()
  {
    return mCanEdit;
  }


  @JsonProperty( "canExport" )
  public boolean canExport()
  {
    return mCanExport;
  }


  @JsonProperty( "canExtract" )
  public boolean canExtract()
  {
    return mCanExtract;
  }


  @JsonProperty( "canForward" )
  public boolean canForward()
  {
    return mCanForward;
  }


  @JsonProperty( "canModifyRecipients" )
  public boolean canModifyRecipients()
  {
    return mCanModifyRecipients;
  }


  /**
   * Needs no annotation because Jackson derives the name isOwner from the get prefix, which
   * already matches the creator's isOwner parameter.
   */
  public boolean getIsOwner()
  {
    return mIsOwner;
  }


  @JsonProperty( "canPrint" )
  public boolean canPrint()
  {
    return mCanPrint;
  }


  @JsonProperty( "canAccessProgrammatically" )
  public boolean canAccessProgrammatically()
  {
    return mCanAccessProgrammatically;
  }


  @JsonProperty( "canReplyAll" )
  public boolean canReplyAll()
  {
    return mCanReplyAll;
  }


  @JsonProperty( "canReply" )
  public boolean canReply()
  {
    return mCanReply;
  }


  public String getTemplateDescription()
  {
    return mTemplateDescription;
  }


  public String getTemplateId()
  {
    return mTemplateId;
  }


  public String getTemplateName()
  {
    return mTemplateName;
  }

  /**
   * Jackson's entry point. Every permission comes straight from JSON, and a flag absent from the
   * input arrives as false, the same default the other constructors use.
   */
  @JsonCreator
  public GrantedRightsEventData(
    @JsonProperty( "utcExpireDate" ) Optional<Long> utcExpireDate,
    @JsonProperty( "owner" ) String owner,
    @JsonProperty( "canEdit" ) boolean canEdit,
    @JsonProperty( "canExport" ) boolean canExport,
    @JsonProperty( "canExtract" ) boolean canExtract,
    @JsonProperty( "canForward" ) boolean canForward,
    @JsonProperty( "canModifyRecipients" ) boolean canModifyRecipients,
    @JsonProperty( "isOwner" ) boolean isOwner,
    @JsonProperty( "canPrint" ) boolean canPrint,
    @JsonProperty( "canAccessProgrammatically" ) boolean canAccessProgrammatically,
    @JsonProperty( "canReplyAll" ) boolean canReplyAll,
    @JsonProperty( "canReply" ) boolean canReply,
    @JsonProperty( "templateDescription" ) String templateDescription,
    @JsonProperty( "templateId" ) String templateId,
    @JsonProperty( "templateName" ) String templateName
    )
  {
    mUtcExpireDate = utcExpireDate;
    mOwner = owner;
    mCanEdit = canEdit;
    mCanExport = canExport;
    mCanExtract = canExtract;
    mCanForward = canForward;
    mCanModifyRecipients = canModifyRecipients;
    mIsOwner = isOwner;
    mCanPrint = canPrint;
    mCanAccessProgrammatically = canAccessProgrammatically;
    mCanReplyAll = canReplyAll;
    mCanReply = canReply;
    mTemplateDescription = templateDescription;
    mTemplateId = templateId;
    mTemplateName = templateName;
  }
}
