/*
 * Holds one synced contact as a map from field names to string values, filled either by numeric
 * wbxml tag or directly by name. Two static tables translate tags into field names: a main table
 * covering names, emails, addresses, phones and similar, and a second table for a handful of extra
 * tags; a tag found in neither is dropped. The parser checks hasTag and then calls setField with
 * the tag, while later code reads values by name through getField, getFields or iteration. Jackson
 * writes the object as a single fields property and rebuilds it through the private creator, so
 * that map is the whole persistent state.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ContactCommandData implements ApplicationData, Iterable<Map.Entry<String, String>> {

  /**
   * Field name to value; the only instance state, handed out live through getFields and iterator,
   * and replaced by a copy only in clone.
   */
  private final Map<String, String> mFields;

  //multi-field data
  private static final HashMap<Integer, String> zimbraToActiveSyncMap = new HashMap<>();

  /**
   * Tags handled besides the main map: company phone, manager name, nickname and IM addresses.
   */
  private static final HashMap<Integer, String> additionalContactFields = new HashMap<>();

  /**
   * Tags for the main table; each is a hex literal whose decimal value sits in the trailing
   * comment.
   */
  private final static Integer FIRST_NAME = 0x11F; //287
  private final static Integer LAST_NAME = 0x129; //297
  private final static Integer MIDDLE_NAME = 0x12A; //298
  private final static Integer FILE_AS = 0x11E; //286
  private final static Integer TITLE = 0x136; //310
  private final static Integer SUFFIX = 0x135; //309
  private final static Integer EMAIL_1_ADDRESS = 0x11B; //283
  private final static Integer EMAIL_2_ADDRESS = 0x11C; //284
  private final static Integer EMAIL_3_ADDRESS = 0x11D; //285
  private final static Integer COMPANY_NAME = 0x119; //281
  private final static Integer JOB_TITLE = 0x128; //296
  private final static Integer DEPARTMENT = 0x11A; //282
  private final static Integer BUSINESS_CITY = 0x10D; //269
  private final static Integer BUSINESS_COUNTRY = 0x10E; //270
  private final static Integer BUSINESS_FAX = 0x112; //274
  private final static Integer BUSINESS_PHONE = 0x113; //275
  private final static Integer BUSINESS_2_PHONE = 0x10C; //268
  private final static Integer BUSINESS_POSTAL_CODE = 0x10F; //271
  private final static Integer BUSINESS_STATE = 0x110; //272
  private final static Integer BUSINESS_STREET = 0x111; //273
  private final static Integer HOME_STATE = 0x124; //292
  private final static Integer HOME_COUNTRY = 0x122; //290
  private final static Integer HOME_CITY = 0x121; //289
  private final static Integer HOME_STREET = 0x125; //293
  private final static Integer HOME_POSTAL_CODE = 0x123; //291
  private final static Integer HOME_PHONE = 0x127; //295
  private final static Integer HOME_2_PHONE = 0x120; //288
  private final static Integer HOME_FAX = 0x126; //294
  private final static Integer RADIO_PHONE = 0x133; //307
  private final static Integer MOBILE_PHONE = 0x12B; //299
  private final static Integer CAR_PHONE = 0x114; //276
  private final static Integer WEBPAGE = 0x137; //311
  private final static Integer OFFICE_LOCATION = 0x12C; //300
  private final static Integer OTHER_CITY = 0x12D; //301
  private final static Integer OTHER_COUNTRY = 0x12E; //302
  private final static Integer OTHER_POSTAL_CODE = 0x12F; //303
  private final static Integer OTHER_STATE = 0x130; //304
  private final static Integer OTHER_STREET = 0x131; //305
  private final static Integer PAGER_NUMBER = 0x132; //306
  private final static Integer ASSISTANT_NAME = 0x106; //262
  private final static Integer CHILDREN = 0x117; //279
  private final static Integer SPOUSE = 0x134;  //308
  private final static Integer YOMI_FIRST_NAME = 0x139; //313
  private final static Integer YOMI_LAST_NAME = 0x13A; //314
  private final static Integer YOMI_COMPANY_NAME = 0x138; //312
  private final static Integer ASSISTANT_PHONE = 0x107; //263
  private final static Integer BIRTHDAY = 0x108; //264
  private final static Integer ANNIVERSARY = 0x105; //261
  private final static Integer PICTURE = 0x13C; //316

  /**
   * These decimal tags feed the second table; none of them equals a key of the main table, so the
   * lookup order in setField never changes which name a tag gets.
   */
  private final static Integer COMPANY_PHONE = 3083;
  private final static Integer MANAGER_NAME = 3082;
  private final static Integer NICKNAME = 3085;
  private final static Integer IM_1_ADDRESS = 3079;
  private final static Integer IM_2_ADDRESS = 3080;
  private final static Integer IM_3_ADDRESS = 3081;

  /**
   * BODY is in neither table, so hasTag rejects it; ContactDataParser compares against it to start
   * the nested note read, and NOTES inside that element maps to the notes field.
   */
  public final static int BODY = 0x110A; //4362
  public final static Integer NOTES = 0x110B; //4363

  static {
    // Field names are the exact strings later read back with getField, including the capitalised
    // ones such as AssistantName and YomiFirstName, which callers must match case for case.
    zimbraToActiveSyncMap.put(FIRST_NAME, "firstName");
    zimbraToActiveSyncMap.put(LAST_NAME, "lastName");
    zimbraToActiveSyncMap.put(MIDDLE_NAME, "middleName");
    zimbraToActiveSyncMap.put(FILE_AS, "fullName");
    zimbraToActiveSyncMap.put(TITLE, "namePrefix");
    zimbraToActiveSyncMap.put(SUFFIX, "nameSuffix");
    zimbraToActiveSyncMap.put(NOTES, "notes");

    zimbraToActiveSyncMap.put(EMAIL_1_ADDRESS, "email");
    zimbraToActiveSyncMap.put(EMAIL_2_ADDRESS, "email2");
    zimbraToActiveSyncMap.put(EMAIL_3_ADDRESS, "email3");

    zimbraToActiveSyncMap.put(COMPANY_NAME, "company");
    zimbraToActiveSyncMap.put(JOB_TITLE, "jobTitle");
    zimbraToActiveSyncMap.put(DEPARTMENT, "department");

    zimbraToActiveSyncMap.put(BUSINESS_CITY, "workCity");
    zimbraToActiveSyncMap.put(BUSINESS_COUNTRY, "workCountry");
    zimbraToActiveSyncMap.put(BUSINESS_FAX, "workFax");
    zimbraToActiveSyncMap.put(BUSINESS_PHONE, "workPhone");
    zimbraToActiveSyncMap.put(BUSINESS_2_PHONE, "workPhone2");
    zimbraToActiveSyncMap.put(BUSINESS_POSTAL_CODE, "workPostalCode");
    zimbraToActiveSyncMap.put(BUSINESS_STATE, "workState");
    zimbraToActiveSyncMap.put(BUSINESS_STREET, "workStreet");
    zimbraToActiveSyncMap.put(HOME_STATE, "homeState");
    zimbraToActiveSyncMap.put(HOME_COUNTRY, "homeCountry");
    zimbraToActiveSyncMap.put(HOME_CITY, "homeCity");
    zimbraToActiveSyncMap.put(HOME_STREET, "homeStreet");
    zimbraToActiveSyncMap.put(HOME_POSTAL_CODE, "homePostalCode");
    zimbraToActiveSyncMap.put(HOME_PHONE, "homePhone");
    zimbraToActiveSyncMap.put(HOME_2_PHONE, "homePhone2");
    zimbraToActiveSyncMap.put(HOME_FAX, "homeFax");
    zimbraToActiveSyncMap.put(RADIO_PHONE, "otherPhone");
    zimbraToActiveSyncMap.put(MOBILE_PHONE, "mobilePhone");
    zimbraToActiveSyncMap.put(CAR_PHONE, "carPhone");

    zimbraToActiveSyncMap.put(WEBPAGE, "homeURL");

    zimbraToActiveSyncMap.put(OFFICE_LOCATION, "office");

    zimbraToActiveSyncMap.put(OTHER_CITY, "otherCity");
    zimbraToActiveSyncMap.put(OTHER_COUNTRY, "otherCountry");
    zimbraToActiveSyncMap.put(OTHER_POSTAL_CODE, "otherPostalCode");
    zimbraToActiveSyncMap.put(OTHER_STATE, "otherState");
    zimbraToActiveSyncMap.put(OTHER_STREET, "otherStreet");
    zimbraToActiveSyncMap.put(PAGER_NUMBER, "pager");

    zimbraToActiveSyncMap.put(ASSISTANT_NAME, "AssistantName");
    zimbraToActiveSyncMap.put(SPOUSE, "Spouse");

    zimbraToActiveSyncMap.put(YOMI_FIRST_NAME, "YomiFirstName");
    zimbraToActiveSyncMap.put(YOMI_LAST_NAME, "YomiLastName");
    zimbraToActiveSyncMap.put(YOMI_COMPANY_NAME, "YomiCompanyName");

    zimbraToActiveSyncMap.put(ASSISTANT_PHONE, "assistantPhone");
    zimbraToActiveSyncMap.put(BIRTHDAY, "birthday");
    zimbraToActiveSyncMap.put(ANNIVERSARY, "anniversary");
    zimbraToActiveSyncMap.put(PICTURE, "picture");

    // Second table, consulted by setField and hasTag only after the main one misses.
    additionalContactFields.put(COMPANY_PHONE, "companyPhone");
    additionalContactFields.put(MANAGER_NAME, "ManagerName");
    additionalContactFields.put(NICKNAME, "nickname");
    additionalContactFields.put(IM_1_ADDRESS, "imAddress1");
    additionalContactFields.put(IM_2_ADDRESS, "imAddress2");
    additionalContactFields.put(IM_3_ADDRESS, "imAddress3");

  }


  /**
   * Create an empty contact, the field for this must be set via {@link #setField(String, String)}
   */
  public ContactCommandData(){
    // Starts from a fresh mutable HashMap so setField and removeField can write to it.
    this(new HashMap<String,String>());
  }

  /**
   * Jackson entry point: the map under the fields key is stored as given, without copying, and the
   * constructor is private so other code builds contacts through the public no-arg one.
   */
  @JsonCreator
  private ContactCommandData(@JsonProperty("fields") Map<String,String> fields){
    mFields = fields;
  }

  /**
   * Sets the field mapped to the given wbxml tag; tags without a mapping are ignored.
   */
  public void setField(Integer tag, String value){
    // Checks the main table first, then the second; for example tag 287 stores under firstName and
    // tag 3085 under nickname, while BODY (4362) matches neither and its value is dropped without
    // error.
    if(zimbraToActiveSyncMap.containsKey(tag)){
      // Delegates to the String overload, so a repeated tag overwrites the earlier value stored
      // under the same name.
      setField(zimbraToActiveSyncMap.get(tag),value);
    }else if(additionalContactFields.containsKey(tag)){
      setField(additionalContactFields.get(tag),value);
    }
  }

  /**
   * Points the field variable to the value.
   *
   * @param key must be a jalretia activesync compliant field name
   * @param value a string with informations
   */
  public void setField(@NotNull String key, String value){
    // No check against the tables: any key is accepted, and a null value is kept as an entry,
    // after which hasField reports true for that key.
    mFields.put(key,value);
  }

  /**
   * Attempt to delete the value stored at the tag
   * @param key is a string
   */
  public void removeField(@NotNull String key){
    // Removing an absent key leaves the map unchanged.
    mFields.remove(key);
  }


  /**
   * Searching inside the {@link #mFields} to check if the requested value
   * is defined and return a string of the content.
   */
  public Optional<String> getField(String key){
    // Map.get gives null both for a missing key and for a key stored with a null value, so the two
    // look alike here; hasField tells them apart.
    return new Optional<>(mFields.get(key));
  }

  /**
   * Get all set fields
   * @return the fields set so far
   */
  public Map<String, String> getFields() {
    // Returns the live map, not a copy: changes made through it alter this contact, and Jackson
    // reads it as the fields property.
    return mFields;
  }

  public boolean hasField(String key){
    // True even when the stored value is null.
    return mFields.containsKey(key);
  }

  /**
   * Check if the tag is a valid tag
   * @return true if the tag exists in the interface
   */
  public boolean hasTag(int tag){
    // Takes an int so ContactDataParser can pass its raw tag; true exactly when setField with that
    // tag would store something.
    return zimbraToActiveSyncMap.containsKey(tag) || additionalContactFields.containsKey(tag);
  }

  @Override
  public <T> T interpret(ApplicationDataInterpreter<T> interpreter,
      ActionFactoryWithSyncState actionFactory) {
    // Passes itself to the interpreter, which decides what value of type T to build from this
    // contact and the factory.
    return interpreter.interpret(this, actionFactory);
  }

  /**
   * Contacts keep their body text in the notes field, so both body getters return an empty
   * Optional and are hidden from Jackson.
   */
  @Override
  @JsonIgnore
  public Optional<BodyData> getBodyBase() {
    return new Optional<>(); // doesn't need the body
  }

  @Override
  @JsonIgnore
  public Optional<String> getBody() {
    return new Optional<>();
  }

  @Override public Iterator<Map.Entry<String, String>> iterator(){
    // Iterates the live entry set, so Iterator.remove and Entry.setValue change this contact's
    // fields.
    return mFields.entrySet().iterator();
  }

  /**
   * Copy holding its own field map
   */
  @Override public ContactCommandData clone(){
    // Copies the map into a new HashMap, so later puts or removes on either object leave the other
    // alone; the values are shared String references, which cannot change.
    return new ContactCommandData(new HashMap<>(mFields));
  }

  @JsonIgnore
  public boolean isEmpty(){
    // JsonIgnore keeps Jackson from writing an extra empty property next to fields.
    return mFields.isEmpty();
  }
}
