/*
 * Parses server JSON with a Gson that uses the app's DateTypeAdapter for Date fields. One test
 * reads two fin operations: it checks the first one's date parts, and that an equal sum of 50.0
 * comes back as -50 for type 3 and 50 for type 2. The other test shows that a date written as
 * 31.01.2020 is left null while the object's other fields still parse.
 */
package com.cynorio.json;

import com.cynorio.json.adapter.DateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Server answers parsed as the requests parse them: Gson with the app's DateTypeAdapter.
 */
public class JsonParsingTest {

    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();

    @Test
    public void finOperationsKeepTheirDateAndSignedSum() {
        FinOperation[] operations = gson.fromJson("[{\"operation_date\":\"2020-01-31T13:05:00\",\"operation_type\":3,"
                + "\"sum\":50.0,\"balance\":120.5,\"comment\":\"fee\"},"
                + "{\"operation_date\":\"2020-02-01T08:00:00\",\"operation_type\":2,\"sum\":50.0}]", FinOperation[].class);

        Calendar date = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so these checks hold only if the
        // adapter also parses in that zone.
        date.setTime(operations[0].operationDate);
        assertEquals(2020, date.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, date.get(Calendar.MONTH));
        assertEquals(31, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(13, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, date.get(Calendar.MINUTE));
        // Both rows carry sum 50.0 and differ only in operation_type; the type 3 row comes back
        // negated.
        assertEquals(-50f, operations[0].getSum(), 0f);
        assertEquals(120.5f, operations[0].getBalance(), 0f);
        assertEquals(50f, operations[1].getSum(), 0f);
    }

    @Test
    public void aDateInAnotherFormatIsDropped() {
        Newsletter newsletter = gson.fromJson("{\"id\":7,\"title\":\"News\",\"delivering_period_start\":\"31.01.2020\","
                + "\"read_required\":true}", Newsletter.class);

        assertEquals(7, newsletter.id);
        assertEquals(true, newsletter.readRequired);
        // The date in the other format leaves the field null instead of failing the whole object.
        assertNull(newsletter.date);
    }
}
