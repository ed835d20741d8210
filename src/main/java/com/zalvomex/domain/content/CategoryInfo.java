/*
 * One localized name for a category, tagged with a language code that Category.getInfo compares
 * against the selected language.
 */
package com.zalvomex.domain.content;

public class CategoryInfo {

    public Long categoryInfoId;
    public String categoryName;
    public String languageCode;

    public CategoryInfo(Long categoryInfoId, String categoryName, String languageCode) {
        this.categoryInfoId = categoryInfoId;
        this.categoryName = categoryName;
        this.languageCode = languageCode;
    }

    /**
     * Name-only form that leaves the id and language code null.
     */
    public CategoryInfo(String categoryName) {
        this.categoryName = categoryName;
    }
}
