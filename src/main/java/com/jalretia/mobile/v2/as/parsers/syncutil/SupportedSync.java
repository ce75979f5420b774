/*
 * Records which calendar and contact fields a sync covers, as two sets of enum constants. The
 * no-argument constructor fills both sets with every constant and reports hasSupported as false.
 * The two-set constructor stores the given sets, replacing a null with an empty set, and reports
 * true. isEmpty and the getters then read those stored sets.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SupportedSync {
    /**
     * Constant order has no effect, because the helper methods load every constant into an
     * unordered HashSet.
     */
    public enum SupportedCalendar {
        DtStamp,
        Categories,
        Sensitivity,
        BusyStatus,
        UID,
        Timezone,
        StartTime,
        Subject,
        Location,
        EndTime,
        Recurrence,
        AllDayEvent,
        Reminder,
        Exceptions,
        Attendees,
        OrganizerName,
        OrganizerEmail,
        MeetingStatus,
        ResponseRequested,
        DisallowNewTimeProposal,
    };

    public enum SupportedContact {
        firstName,
        lastName,
        middleName,
        fullName,
        namePrefix,
        nameSuffix,
        notes,
        email,
        email2,
        email3,
        company,
        jobTitle,
        department,
        workCity,
        workCountry,
        workFax,
        workPhone,
        workPhone2,
        workPostalCode,
        workState,
        workStreet,
        homeState,
        homeCountry,
        homeCity,
        homeStreet,
        homePostalCode,
        homePhone,
        homePhone2,
        homeFax,
        otherPhone,
        mobilePhone,
        carPhone,
        homeURL,
        office,
        otherCity,
        otherCountry,
        otherPostalCode,
        otherState,
        otherStreet,
        pager,
        AssistantName,
        Children,
        Spouse,
        YomiFirstName,
        YomiLastName,
        YomiCompanyName,
        assistantPhone,
        birthday,
        anniversary,
        picture,
        companyPhone,
        ManagerName,
        nickname,
        imAddress1,
        imAddress2,
        imAddress3,
    };

    private final Set<SupportedCalendar> mSupportedCalendar;
    private final Set<SupportedContact> mSupportedContact;
    /**
     * True only when built with explicit sets, even if those sets happen to contain every
     * constant. This is what tells that case apart from the default, where both sets are full.
     */
    private final boolean mHasSupported;

    /**
     * Returns a new mutable HashSet on each call, so every default-built instance owns its own
     * sets.
     */
    private static Set<SupportedContact> getAllSupportedContact() {
        Set<SupportedContact> supportedCategories = new HashSet<>();
        supportedCategories.addAll(Arrays.asList(SupportedContact.values()));
        return supportedCategories;
    }

    private static Set<SupportedCalendar> getAllSupportedCalendar() {
        Set<SupportedCalendar> supportedCategories = new HashSet<>();
        supportedCategories.addAll(Arrays.asList(SupportedCalendar.values()));
        return supportedCategories;
    }


    /**
     * Returns the stored set itself, so changes made through it alter this object. When a null
     * calendar set was given, the JDK's immutable empty set is returned, and adding to it throws.
     */
    public Set<SupportedCalendar> getSupportedCalendar() {
        return mSupportedCalendar;
    }

    public Set<SupportedContact> getSupportedContact() {
        return mSupportedContact;
    }

    public SupportedSync() {
        mSupportedCalendar = getAllSupportedCalendar();
        mSupportedContact = getAllSupportedContact();
        mHasSupported = false;
    }

    public SupportedSync(
            Set<SupportedCalendar> supportedCalendar,
            Set<SupportedContact> supportedContact
    ) {
        // The sets are stored as given, not copied, so changes the caller makes later show
        // through; a null becomes Collections.emptySet.
        mSupportedCalendar = supportedCalendar == null ? Collections.<SupportedCalendar>emptySet() : supportedCalendar;
        mSupportedContact = supportedContact == null ? Collections.<SupportedContact>emptySet() : supportedContact;
        mHasSupported = true;
    }

    public boolean hasSupported() {
        return mHasSupported;
    }

    /**
     * True only when both sets are empty, for example after new SupportedSync(null, null). A
     * default-built instance answers false while its sets stay full.
     */
    public boolean isEmpty() {
        return mSupportedCalendar.isEmpty() && mSupportedContact.isEmpty();
    }
}
