/*
 * Declares a single accessor that returns the name of a quota field.
 */
package com.jalretia.admin.quotausage;

public interface QuotaField {

  String getFieldName();

}
