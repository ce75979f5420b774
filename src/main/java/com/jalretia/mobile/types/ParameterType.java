/*
 * Kinds of parameter in the old XML request model; Simple is the only kind.
 */
package com.jalretia.mobile.types;

/**
 * Kind of a parameter of the old XML request model.
 */
public enum ParameterType
{
  Simple
}
