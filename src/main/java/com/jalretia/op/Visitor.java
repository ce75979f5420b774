/*
 * Generic callback that receives one value of type T per visit call.
 */
package com.jalretia.op;

public interface Visitor<T> {
  void visit(T operation);
}
