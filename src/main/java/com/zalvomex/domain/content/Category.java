/*
 * Builds the display form of a category from its transfer object. It copies the plain fields and
 * reduces the list of localized info records to a single entry, chosen by the language stored in
 * shared preferences.
 */
package com.zalvomex.domain.content;

import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.List;

public class Category {

    public String categoryId;
    public String categoryName;
    public String categoryOrigin;
    public int priority;
    public String categoryImagePath;
    public CategoryInfo categoryInfo;

    /**
     * Leaves name, origin and image path null and priority 0, so only the id and the given info
     * are set.
     */
    public Category(String categoryId, CategoryInfo categoryInfo) {
        this.categoryId = categoryId;
        this.categoryInfo = categoryInfo;
    }

    public Category(CategoryDTO categoryDTO) {
        this.categoryId = categoryDTO.categoryId;
        this.categoryName = categoryDTO.categoryName;
        this.categoryOrigin = categoryDTO.categoryOrigin;
        this.priority = categoryDTO.priority;
        this.categoryImagePath = categoryDTO.categoryImagePath;
        this.categoryInfo = getInfo(categoryDTO.categoryInfos);
    }



    // Picks the info matching the selected language, falling back to the first one
    private CategoryInfo getInfo(List<CategoryInfo> categoryInfos) {
        if (categoryInfos != null && categoryInfos.size() > 0) {
            String lang = SharedPreferencesHelper.getSelectedLanguage();
            for (CategoryInfo categoryInfo: categoryInfos) {
                // Only the entry's code is upper-cased, so an entry "en" matches a selected
                // language "EN" but not "en". The first match in list order wins.
                if (categoryInfo.languageCode.toUpperCase().equals(lang)) {
                    return categoryInfo;
                }
            }
            return categoryInfos.get(0);
        }
        return null;
    }


}
