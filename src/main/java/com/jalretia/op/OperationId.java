/*
 * Wraps a UUID as a value type. equals, hashCode and toString all come from the UUID, so
 * fromString(id.toString()) gives an equal id. The no-argument constructor generates a random
 * UUID, and fromString throws IllegalArgumentException for malformed text.
 */
package com.jalretia.op;

import java.util.UUID;

public class OperationId {
  private final UUID mUUID;

  @Override
  public String toString() {
    return mUUID.toString();
  }

  public OperationId(UUID uuid) {
    mUUID = uuid;
  }

  public OperationId() {
    mUUID = UUID.randomUUID();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OperationId that = (OperationId) o;

    if (!mUUID.equals(that.mUUID)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return mUUID.hashCode();
  }

  public static OperationId fromString(String id) {
    return new OperationId(UUID.fromString(id));
  }
}
