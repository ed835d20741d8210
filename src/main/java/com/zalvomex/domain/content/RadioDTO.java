/*
 * Transfer shape of a radio station that holds every localized RadioInfo; Radio keeps only the
 * entry that fits the selected language.
 */
package com.zalvomex.domain.content;

import java.util.List;

public class RadioDTO {

    public String radioId;
    public String logo;
    public String streamURL;

    public Category category;

    public List<RadioInfo> radioInfos;

    public RadioDTO(String radioId, String logo, String streamURL, Category category, List<RadioInfo> radioInfos) {
        this.radioId = radioId;
        this.logo = logo;
        this.streamURL = streamURL;
        this.category = category;
        this.radioInfos = radioInfos;
    }


}
