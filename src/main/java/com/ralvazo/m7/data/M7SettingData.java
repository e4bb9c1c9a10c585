/*
 * Describes one editable setting row: its kind from the enum, a title, the current value, a hint,
 * and two string lists, selVal and selText. The three constructors differ only in how much they
 * fill; unspecified strings become "" and the lists stay null.
 */
package com.ralvazo.m7.data;

import java.util.ArrayList;

public class M7SettingData {

    public enum M7SettingDataType{
        typeInt,
        typeString,
        typeSelect,
        typeButton
    };

    public M7SettingData(M7SettingDataType type){
        this.type = type;
        this.title="";
        this.value ="";
        this.hint = "";
        this.selVal = null;
        this.selText = null;
    }

    public M7SettingData(M7SettingDataType type, String title,String value, String hint){
        this.type = type;
        this.title=title;
        this.value =value;
        this.hint = hint;
        this.selVal = null;
        this.selText = null;
    }

    public M7SettingData(M7SettingDataType type, String title,String value, String hint, ArrayList<String> selVal,ArrayList<String> selText){
        this.type = type;
        this.title=title;
        this.value =value;
        this.hint = hint;
        // Stores the caller's lists by reference, so later changes to them show through here.
        this.selVal = selVal;
        this.selText = selText;
    }

    public M7SettingDataType type;
    public String title;
    public String value;
    public String hint;
    public ArrayList<String> selVal;
    public ArrayList<String> selText;
}
