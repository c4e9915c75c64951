/*
 * Contract for models whose creation date is read and written as a string; Chat implements it.
 */
package com.garmeren.model;

public interface DateItem {

    public String getCreateDate();

    public void setCreateDate(String createTime);

}
