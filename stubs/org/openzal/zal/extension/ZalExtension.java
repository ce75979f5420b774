// Stand-in for the host mail server's API (org.openzal.zal): the entry interface the host starts an extension through.
package org.openzal.zal.extension;

import java.lang.ref.WeakReference;

public interface ZalExtension
{
  void startup(ZalExtensionController controller, WeakReference<ClassLoader> classLoader);

  void shutdown();
}
