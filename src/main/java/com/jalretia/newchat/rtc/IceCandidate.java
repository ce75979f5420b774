/*
 * Holds the fields of one ICE candidate line as strings, built either by parsing a space-separated
 * "candidate:" line or from values given one by one. The parsing constructor reads six positional
 * fields, then the optional keyword/value pairs typ, raddr, rport, tcptype and generation, in that
 * fixed order. toRtcIceCandidateString writes the fields back in the same order, so a parsed line
 * can be rebuilt. All fields are final and set once per constructor.
 */
package com.jalretia.newchat.rtc;

public class IceCandidate {

  private final String mId;
  private final String mFoundation;
  private final String mComponentId;
  private final String mProtocol;
  private final String mPriority;
  private final String mIp;
  private final String mPort;
  /**
   * Value that followed the "typ" keyword, or empty when the line had no "typ" token.
   */
  private final String mCandidateTypes;
  private final String mRelAddr;
  private final String mRelPort;
  private final String mGeneration;
  private final String mNetwork;
  private final String mTcpType;

  public IceCandidate(final String iceCandidateString) {
    // replace strips every occurrence of "candidate:", not only a leading one, so lines with or
    // without the prefix parse the same way.
    String rtcIceCandidateString = iceCandidateString.replace("candidate:", "");
    // Splitting on a single space means repeated spaces produce empty tokens that shift every
    // later positional field.
    String[] candidateParams = rtcIceCandidateString.split(" ");
    int i = 0;
    // The six leading fields are read purely by position; a line with fewer than seven tokens
    // makes the indexing throw ArrayIndexOutOfBoundsException.
    mFoundation = candidateParams[i++];
    mComponentId = candidateParams[i++];
    mProtocol = candidateParams[i++];
    mPriority = candidateParams[i++];
    mIp = candidateParams[i++];
    mPort = candidateParams[i++];
    // check if field 7 is typ
    if (candidateParams[i].equalsIgnoreCase("typ")) {
      i++;
      mCandidateTypes = candidateParams[i++];
    } else {
      mCandidateTypes = "";
    }
    // optional raddr, rport, tcptype and generation fields
    if (candidateParams.length > 7) {
      if (i < candidateParams.length && candidateParams[i].equalsIgnoreCase("raddr")) {
        i++;
        mRelAddr = candidateParams[i++];
      } else {
        mRelAddr = "";
      }
      if (i < candidateParams.length && candidateParams[i].equalsIgnoreCase("rport")) {
        i++;
        mRelPort = candidateParams[i++];
      } else {
        mRelPort = "";
      }
      if (i < candidateParams.length && candidateParams[i].equalsIgnoreCase("tcptype")) {
        i++;
        mTcpType = candidateParams[i++];
      } else {
        mTcpType = "";
      }
      if (i < candidateParams.length && candidateParams[i].equalsIgnoreCase("generation")) {
        i++;
        mGeneration = candidateParams[i++];
      } else {
        mGeneration = "";
      }
    } else {
      mRelAddr = "";
      mRelPort = "";
      mGeneration = "";
      mTcpType = "";
    }
    // This line format never fills network or id.
    mNetwork = "";
    mId = "";
  }

  /**
   * Stores the values as given, with no parsing or checks; unlike the parsing constructor, it can
   * set id and network.
   */
  public IceCandidate(
    final String id,
    final String foundation,
    final String componentId,
    final String protocol,
    final String priority,
    final String ip,
    final String network,
    final String port,
    final String candidateTypes,
    final String relAddr,
    final String relPort,
    final String generation,
    final String tcpType) {
    this.mId = id;
    this.mFoundation = foundation;
    this.mComponentId = componentId;
    this.mProtocol = protocol;
    this.mPriority = priority;
    this.mIp = ip;
    this.mNetwork = network;
    this.mPort = port;
    this.mCandidateTypes = candidateTypes;
    this.mRelAddr = relAddr;
    this.mRelPort = relPort;
    this.mGeneration = generation;
    this.mTcpType = tcpType;
  }

  public String getTcpType() {
    return mTcpType;
  }

  public String getFoundation() {
    return mFoundation;
  }

  public String getComponentId() {
    return mComponentId;
  }

  public String getProtocol() {
    return mProtocol;
  }

  public String getPriority() {
    return mPriority;
  }

  public String getIp() {
    return mIp;
  }

  public String getPort() {
    return mPort;
  }

  public String getRelAddr() {
    return mRelAddr;
  }

  public String getRelPort() {
    return mRelPort;
  }

  public String getCandidateTypes() {
    return mCandidateTypes;
  }

  public String getGeneration() {
    return mGeneration;
  }

  public String getNetwork() {
    return mNetwork;
  }

  /**
   * Each field is written only when non-null and non-empty, followed by a space; the keyed fields
   * get their keyword first. The id and network are never written. When generation is empty, the
   * result ends with a trailing space.
   */
  public String toRtcIceCandidateString() {
    return "candidate:" + (mFoundation != null && !mFoundation.equals("") ? mFoundation + " " : "")
      + (mComponentId != null && !mComponentId.equals("") ? mComponentId + " " : "")
      + (mProtocol != null && !mProtocol.equals("") ? mProtocol + " " : "")
      + (mPriority != null && !mPriority.equals("") ? mPriority + " " : "")
      + (mIp != null && !mIp.equals("") ? mIp + " " : "")
      + (mPort != null && !mPort.equals("") ? mPort + " " : "")
      + (mCandidateTypes != null && !mCandidateTypes.equals("") ? "typ " + mCandidateTypes + " " : "")
      + (mRelAddr != null && !mRelAddr.equals("") ? "raddr " + mRelAddr + " " : "")
      + (mRelPort != null && !mRelPort.equals("") ? "rport " + mRelPort + " " : "")
      + (mTcpType != null && !mTcpType.equals("") ? "tcptype " + mTcpType + " " : "")
      + (mGeneration != null && !mGeneration.equals("") ? "generation " + mGeneration : "");
  }

  @Override
  public String toString() {
    return this.toRtcIceCandidateString();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof IceCandidate)
    {
      IceCandidate iceCandidate = (IceCandidate) obj;
      // Compares eleven fields and leaves out id and tcp type, so two candidates that differ only
      // there are equal; a null field on this object makes the comparison throw
      // NullPointerException.
      return
        mFoundation.equals(iceCandidate.mFoundation) &&
        mComponentId.equals(iceCandidate.mComponentId) &&
        mProtocol.equals(iceCandidate.mProtocol) &&
        mPriority.equals(iceCandidate.mPriority) &&
        mIp.equals(iceCandidate.mIp) &&
        mNetwork.equals(iceCandidate.mNetwork) &&
        mPort.equals(iceCandidate.mPort) &&
        mCandidateTypes.equals(iceCandidate.mCandidateTypes) &&
        mRelAddr.equals(iceCandidate.mRelAddr) &&
        mRelPort.equals(iceCandidate.mRelPort) &&
        mGeneration.equals(iceCandidate.mGeneration)
        ;
    }
    // Also reached for a null argument, because instanceof is false for null.
    return false;
  }

  public String getId() {
    return mId;
  }
}
