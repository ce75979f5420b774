/*
 * Describes a property: its name, default value, type, description, default description, allowed
 * values, related properties, related services and a hidden flag. Each shorter constructor passes
 * to the full one, using "" for missing strings, empty lists for missing relations and false for
 * hidden. The full constructor copies both lists, so relations can be added later through
 * addRelatedProperties. Jackson writes an instance as its toString, which is the name.
 */
package com.jalretia.lib;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.jalretia.lib.switches.ServiceName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Jackson writes this object as the plain string from toString(), which is just the name, not a
 * JSON object.
 */
@JsonSerialize(using = ToStringSerializer.class)
public class PropertyInfo {
  /**
   * Only the required fields; the default description and allowed values are "", and there are no
   * relations.
   */
  public PropertyInfo(
      String name,
      String defaultValue,
      PropertyType type,
      String description
  ){
    this(
        name,
        defaultValue,
        type,
        description,
        "",
        "",
        Collections.emptyList(),
        Collections.emptyList()
    );
  }

  /**
   * The fifth string here is the allowed values, not the default description; that position
   * differs in the six-string form below.
   */
  public PropertyInfo(
      String name,
      String defaultValue,
      PropertyType type,
      String description,
      String allowedValues
  ) {
    this(
        name,
        defaultValue,
        type,
        description,
        "",
        allowedValues,
        Collections.emptyList(),
        Collections.emptyList()
    );
  }

  /**
   * Here the fifth string is the default description and the sixth is the allowed values.
   */
  public PropertyInfo(
      String name,
      String defaultValue,
      PropertyType type,
      String description,
      String defaultDescription,
      String allowedValues
  ) {
    this(
        name,
        defaultValue,
        type,
        description,
        defaultDescription,
        allowedValues,
        Collections.emptyList(),
        Collections.emptyList()
    );
  }

  /**
   * Same as the form above, plus related properties and no related services.
   */
  public PropertyInfo(
      String name,
      String defaultValue,
      PropertyType type,
      String description,
      String defaultDescription,
      String allowedValues,
      List<PropertyInfo> relatedProperties
  ){
    this(
        name,
        defaultValue,
        type,
        description,
        defaultDescription,
        allowedValues,
        relatedProperties,
        Collections.emptyList()
    );
  }

  /**
   * This overload has no default description parameter: it passes "", and the allowed values are
   * the fifth argument.
   */
  public PropertyInfo(
      String name,
      String defaultValue,
      PropertyType type,
      String description,
      String allowedValues,
      List<PropertyInfo> relatedProperties,
      List<ServiceName> relatedServices
  ){
    this(
        name,
        defaultValue,
        type,
        description,
        "",
        allowedValues,
        relatedProperties,
        relatedServices,
        false
    );
  }

  /**
   * All fields except hidden, which is false.
   */
  public PropertyInfo(
      String name,
      String defaultValue,
      PropertyType type,
      String description,
      String defaultDescription,
      String allowedValues,
      List<PropertyInfo> relatedProperties,
      List<ServiceName> relatedServices
  ){
    this(
        name,
        defaultValue,
        type,
        description,
        defaultDescription,
        allowedValues,
        relatedProperties,
        relatedServices,
        false
    );
  }

  public PropertyInfo(
      String name,
      String defaultValue,
      PropertyType type,
      String description,
      String defaultDescription,
      String allowedValues,
      List<PropertyInfo> relatedProperties,
      List<ServiceName> relatedServices,
      boolean hidden
  ){
    mName = name;
    mDefaultValue = defaultValue;
    mType = type;
    mDescription = description;
    mDefaultDescription = defaultDescription;
    mAllowedValues = allowedValues;
    mHidden = hidden;

    // Both lists are copied into new ArrayLists, so later changes to the caller's lists do not
    // show up here. The copies are also growable, so adding to them works even when
    // Collections.emptyList() was passed.
    mRelatedProperties = new ArrayList<>(relatedProperties);
    mRelatedServices = new ArrayList<>(relatedServices);
  }

  public String name(){
    return mName;
  }

  public String defaultValue(){
    return mDefaultValue;
  }

  public PropertyType type(){
    return mType;
  }

  public String description() {
    return mDescription;
  }

  public boolean isHidden(){
    return mHidden;
  }

  /**
   * Appends to the related properties after construction; the related services cannot be added to
   * after construction.
   */
  public void addRelatedProperties(PropertyInfo...properties) {
    mRelatedProperties.addAll(Arrays.asList(properties));
  }

  /**
   * Both getters return the internal lists themselves, so changes made by a caller alter this
   * object.
   */
  public List<ServiceName> getRelatedServices() {
    return mRelatedServices;
  }

  public List<PropertyInfo> getRelatedProperties() {
    return mRelatedProperties;
  }

  @Override
  public String toString(){
    return mName;
  }


  private final String              mName;
  private final String              mDefaultValue;
  private final PropertyType        mType;
  private final String              mDescription;
  private final List<PropertyInfo>  mRelatedProperties;
  private final List<ServiceName>   mRelatedServices;
  private final String mDefaultDescription;
  private final String mAllowedValues;
  private final boolean    mHidden;

  public String defaultDescription() {
    return mDefaultDescription;
  }

  public String allowedValues() {
    return mAllowedValues;
  }
}
