/*
 * Localized name and short message for a radio station, with a language code that Radio.getInfo
 * compares against the selected language.
 */
package com.zalvomex.domain.content;

public class RadioInfo {

    public Long radioInfoId;
    public String name;
    public String shortMessage;
    public String languageCode;

    public RadioDTO radio;

    public RadioInfo(Long radioInfoId, String name, String shortMessage, String languageCode, RadioDTO radio) {
        this.radioInfoId = radioInfoId;
        this.name = name;
        this.shortMessage = shortMessage;
        this.languageCode = languageCode;
        this.radio = radio;
    }

    /**
     * Leaves out the radio back reference, so the output holds only this entry's own fields.
     */
    @Override
    public String toString() {
        return "RadioInfo [radioInfoId=" + radioInfoId + ", name=" + name + ", shortMessage=" + shortMessage + ", languageCode=" + languageCode + "]";
    }


}
