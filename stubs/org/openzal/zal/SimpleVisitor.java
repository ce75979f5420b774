// Stand-in for the host mail server's API (org.openzal.zal): a visitor the provisioning walks over entries.
package org.openzal.zal;

public interface SimpleVisitor<T>
{
  void visit(T entry);
}
