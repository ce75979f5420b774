package com.jalretia.op;

import com.jalretia.lib.Container;

/**
 * Supplies feedback as a Container, either after waiting up to a timeout or at once.
 */
public interface FeedbackProvider {
  Container waitFeedback(long timeout);

  Container getFeedback();
}
