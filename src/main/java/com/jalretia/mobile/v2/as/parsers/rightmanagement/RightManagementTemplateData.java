/*
 * Holds the id, name and description of one rights-management template, each wrapped in the
 * project's Optional at construction, so callers get wrappers and not raw strings; the fields are
 * final and have no setters.
 */
package com.jalretia.mobile.v2.as.parsers.rightmanagement;

import com.jalretia.mobile.v2.as.commands.Optional;

public class RightManagementTemplateData {

    private final Optional<String> mTempleteId;

    private final Optional<String> mTempleteName;

    private final Optional<String> mTempleteDescription;

    /**
     * Arguments may be null, because the parser passes null for any tag it never saw.
     */
    public RightManagementTemplateData(final String templeteId,
                                       final String templeteName,
                                       final String templeteDescription) {

        this.mTempleteId = new Optional<>(templeteId);
        this.mTempleteName = new Optional<>(templeteName);
        this.mTempleteDescription = new Optional<>(templeteDescription);
    }

    public Optional<String> getTempleteId() {
        return mTempleteId;
    }

    public Optional<String> getTempleteName() {
        return mTempleteName;
    }

    public Optional<String> getTempleteDescription() {
        return mTempleteDescription;
    }
}
