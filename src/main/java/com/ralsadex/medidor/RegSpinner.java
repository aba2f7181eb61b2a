/*
 * Holds a display value and a key; toString shows only the value.
 */
package com.ralsadex.medidor;

public class RegSpinner {
    public String value,key;
    public String toString() { return value; }
    public RegSpinner(String value, String key){
        this.value = value;
        this.key = key;
    }
}
