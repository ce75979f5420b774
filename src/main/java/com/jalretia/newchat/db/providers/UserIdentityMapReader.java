/*
 * Declares lookups of a User by SpecificAddress, an existence check, and a listing of all users.
 */
package com.jalretia.newchat.db.providers;

import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;

import java.util.List;

public interface UserIdentityMapReader {
  User getUser( SpecificAddress address );
  boolean hasUser( SpecificAddress address );
  List<User> getAllUsers();
}
