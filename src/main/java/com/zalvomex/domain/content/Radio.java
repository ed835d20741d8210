/*
 * Display form of a radio station built from RadioDTO. The id, logo, stream URL and category are
 * copied, and the info list is reduced to one entry for the language stored in shared preferences.
 */
package com.zalvomex.domain.content;

import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.List;

public class Radio {

    public String radioId;
    public String logo;
    public String streamURL;

    public Category category;

    public RadioInfo radioInfo;

    public Radio(RadioDTO radio) {
        this.radioId = radio.radioId;
        this.logo = radio.logo;
        this.streamURL = radio.streamURL;
        // Assigns the same Category object the DTO holds, so a change made through either
        // reference shows in both.
        this.category = radio.category;
        this.radioInfo = getInfo(radio.radioInfos);
    }

    // Picks the info matching the selected language, falling back to the first one
    private RadioInfo getInfo(List<RadioInfo> infos) {
        if (infos != null && infos.size() > 0) {
            String lang = SharedPreferencesHelper.getSelectedLanguage();
            for (RadioInfo radioInfo: infos) {
                if (radioInfo.languageCode.toUpperCase().equals(lang)) {
                    return radioInfo;
                }
            }
            return infos.get(0);
        }
        return null;
    }

}
