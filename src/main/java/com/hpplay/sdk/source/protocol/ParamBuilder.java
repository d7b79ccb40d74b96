/*
 * Collects string and int entries into one plist dictionary and turns it into an XML property
 * list. Arrays are held in a side map by name and join the dictionary only when endArray is
 * called, so an array that is never ended is left out of build's output.
 */
package com.hpplay.sdk.source.protocol;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the XML plist body of a Lelink v2 request. Null values are left out. An array is opened
 * with newArray, filled item by item with putArrayItem*, and put into the body by endArray.
 */
public class ParamBuilder {
    private final NSDictionary root = new NSDictionary();
    /**
     * Arrays still being filled, by name. Calling newArray again with a staged name replaces the
     * earlier array and drops its items.
     */
    private final Map<String, NSDictionary[]> arrays = new HashMap<>();

    public ParamBuilder put(String key, String value) {
        if (key != null && value != null) {
            root.put(key, value);
        }
        return this;
    }

    public ParamBuilder putInt(String key, int value) {
        root.put(key, value);
        return this;
    }

    public ParamBuilder newArray(String name, int size) {
        NSDictionary[] items = new NSDictionary[size];
        for (int i = 0; i < size; i++) {
            items[i] = new NSDictionary();
        }
        arrays.put(name, items);
        return this;
    }

    /**
     * Needs newArray(name, ...) first and an index from 0 to size - 1. Otherwise get returns null
     * or the index is out of range, and the call throws.
     */
    public ParamBuilder putArrayItem(String name, int index, String key, String value) {
        if (value != null) {
            arrays.get(name)[index].put(key, value);
        }
        return this;
    }

    public ParamBuilder putArrayItemInt(String name, int index, String key, int value) {
        arrays.get(name)[index].put(key, value);
        return this;
    }

    public ParamBuilder endArray(String name) {
        NSDictionary[] items = arrays.remove(name);
        if (items != null) {
            root.put(name, new NSArray(items));
        }
        return this;
    }

    public String build() {
        return root.toXMLPropertyList();
    }
}
