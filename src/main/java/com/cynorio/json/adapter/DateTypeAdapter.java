/*
 * A Gson adapter for Date fields. It parses strings in the form year-month-day, a literal T, then
 * hours:minutes:seconds, using the device's default time zone, and writing dates back is not
 * supported.
 */
package com.cynorio.json.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTypeAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which holds
        // mutable parse state, is shared between concurrent parses.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            return dateFormat.parse(json.getAsString());
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Dates are only read, never written back.
    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return null;
    }
}
