/*
 * Transfer shape of a category that holds every localized info record; Category's constructor
 * turns it into a single-language view.
 */
package com.zalvomex.domain.content;

import java.util.List;

public class CategoryDTO {

    public String categoryId;
    public String categoryName;
    public String categoryOrigin;
    public int priority;
    public String categoryImagePath;
    public List<CategoryInfo> categoryInfos;

    /**
     * Leaves every field null or 0; the fields are public and can be assigned directly afterwards.
     */
    public CategoryDTO() {
    }

    public CategoryDTO(String categoryId, String categoryName, String categoryOrigin, int priority, String categoryImagePath, List<CategoryInfo> categoryInfos) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryOrigin = categoryOrigin;
        this.priority = priority;
        this.categoryImagePath = categoryImagePath;
        this.categoryInfos = categoryInfos;
    }


}
