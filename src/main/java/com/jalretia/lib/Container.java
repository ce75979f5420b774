/*
 * Typed put methods store values, and the list puts wrap a collection as the matching
 * ContainerList kind. Getters read values back by key and convert where the stored type allows.
 * Iteration and keySet expose the entries themselves.
 */
package com.jalretia.lib;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A map of named values kept in their stored types: String, Long, Boolean, Container and
 * ContainerList. It iterates over its entries. Getters throw NoSuchElementException for a missing
 * key; opt getters return the given default instead.
 */
public interface Container extends Iterable<Map.Entry<String, Object>>
{
  void putString(@NotNull String key, @Nullable String value);

  void putLong(@NotNull String key, long value);

  void putBoolean(@NotNull String key, boolean value);

  void putContainer(@NotNull String key, @Nullable Container value);

  void putList(@NotNull String key, @Nullable ContainerList value);

  void putListContainer(@NotNull String key, @NotNull Iterable<? extends Container> value);

  void putListString(@NotNull String key, @NotNull Collection<String> value);

  /**
   * Integers are kept as a long list (ContainerListLong in ContainerImpl), so getListLong reads
   * them back.
   */
  void putListInt(@NotNull String key, @NotNull Collection<Integer> value);

  boolean has(@NotNull String key);

  boolean isEmpty();

  Object remove(@NotNull String key);

  Set<String> keySet();

  /**
   * ContainerImpl returns its backing map itself, not a copy, so writing to it changes the
   * container.
   */
  Map<String, Object> getPrivateMap();

  String getString(@NotNull String key);

  String optString(@NotNull String key, String defaultValue);

  long getLong(@NotNull String key);

  long optLong(@NotNull String key, long defaultValue);

  /**
   * In ContainerImpl the number is narrowed with intValue, so a stored long 4294967297 reads back
   * as 1.
   */
  int getInt(@NotNull String key);

  int optInt(@NotNull String key, int defaultValue);

  boolean getBoolean(@NotNull String key);

  boolean optBoolean(@NotNull String key, boolean defaultValue);

  Container getContainer(@NotNull String key);

  ContainerListContainer getListContainer(@NotNull String key);

  List<String> getListString(@NotNull String key);

  List<String> optListString(@NotNull String key, List<String> defaultValue);

  List<Long> getListLong(@NotNull String key);

  /**
   * The container as compact JSON text.
   */
  String toJsonString();
}
