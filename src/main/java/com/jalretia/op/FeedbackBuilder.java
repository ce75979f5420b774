/*
 * Produces a new feedback Container; FeedbackProviderImpl.update calls it whenever a rebuild is
 * due.
 */
package com.jalretia.op;

import com.jalretia.lib.Container;

public interface FeedbackBuilder {
  Container buildFeedback();
}
