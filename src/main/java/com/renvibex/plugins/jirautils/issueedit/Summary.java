/*
 * Gson bean with one exposed string field, read and written under the JSON name set.
 */
package com.renvibex.plugins.jirautils.issueedit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Summary {

@SerializedName("set")
@Expose
private String set;

public String getSet() {
return set;
}

public void setSet(String set) {
this.set = set;
}

}
